/*
 * Combines the card repositories, tenant settings, chat state and notification state into LiveData
 * values that a main screen observes. Most outputs are MediatorLiveData that, when any one source
 * emits, recompute from that value plus the current values of the other sources, and most skip
 * assigning a value equal to the current one. The public mutable inputs busy, refreshing,
 * selectedIds and selectedIndex drive the toolbar colors, the badge color, toolbar visibility and
 * the per-tab flags. A change in busy starts a color animation whose frames go through a private
 * LiveData, and badgeColor prefers those frames over its static color until the animation ends.
 */
package com.prilavik.one.main.viewmodels

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.data.Card
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.view.ui.AnimatorCallbacks
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainViewModel: ViewModel() {

    /**
     * Being a data class, two instances with the same colors are equal, so the value check in
     * toolbarColors suppresses repeat emissions.
     */
    data class ToolbarIconColors(@ColorInt val offlineEnabled: Int, @ColorInt val offlineDisabled: Int)

    /**
     * Keeps the running animator with the LiveData it feeds, so a new animation can cancel the one
     * before it.
     */
    private class AnimatedColorData: MediatorLiveData<Int?>() {
        var animator: Animator? = null
    }

    /**
     * The busy value of the last color animation that ended, used to skip animating again to the
     * same state.
     */
    var lastFlag: Boolean? = null

    private val hubRepository = CardRepository.getInstance(CardRepository.StreamType.CardsStreamType)
    val hubCards = hubRepository.cards

    /**
     * With a SupervisorJob, one failed refresh coroutine does not cancel the other children of
     * scope.
     */
    private val job = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.Main + job)

    private val taskRepository = CardRepository.getInstance(CardRepository.StreamType.TasksStreamType)
    val taskCards = taskRepository.cards

    /**
     * Example: with 5 task cards the count is 5, but if the tab with id 1 is hidden it is 0; a
     * null card list also counts as 0.
     */
    val cardCount = MediatorLiveData<Int>().apply {
        fun updateCountFor(cards: List<Card>?, tabSettings: List<TenantSettings.TabSetting>?) {
            val count = if(tabSettings?.hasActiveCard() == true) 0 else cards?.size ?: 0
            if( value != count ) value = count
        }

        addSource(TenantSettings.tabSettings) {
            updateCountFor(taskCards.value, it)
        }
        addSource(taskCards) {
            updateCountFor(it, TenantSettings.tabSettings.value)
        }
    }

    /**
     * Only LOADING maps to true; every other state, including any later error state, maps to
     * false.
     */
    val hubLoading: LiveData<Boolean> = Transformations.map(hubRepository.state) { it == CardRepository.LoadState.LOADING }
    val taskLoading: LiveData<Boolean> = Transformations.map(taskRepository.state) { it == CardRepository.LoadState.LOADING }

    fun refreshHub() {
        // TenantSettings.refresh(true) is called only after hubRepository.refresh() returns,
        // inside the same coroutine.
        scope.launch {
            hubRepository.refresh()
            TenantSettings.refresh(true)
        }
    }

    fun refreshTasks() {
        scope.launch {
            taskRepository.refresh()
            TenantSettings.refresh(true)
        }
    }

    val refreshing = MutableLiveData<Boolean>()
    /**
     * Nothing is emitted until a tint color exists. The disabled icon turns grey only when offline
     * is enabled and refreshing is explicitly false. Example: tint blue, offline true, refreshing
     * false gives (blue, GRAY), while refreshing null gives (blue, blue).
     */
    val toolbarColors: LiveData<ToolbarIconColors> = MediatorLiveData<ToolbarIconColors>().apply {
        fun setToolbarColors(tintColor: Int?, offlineEnabled: Boolean?, refreshing: Boolean?) {
            if( tintColor == null ) return

            val colors = ToolbarIconColors(
                    offlineEnabled = tintColor,
                    offlineDisabled = if( offlineEnabled != true || refreshing != false ) tintColor
                                         else Color.GRAY
            )

            if( value != colors ) value = colors
        }

        addSource(TenantSettings.tintColor) { setToolbarColors(it, TenantSettings.offlineEnabled.value, refreshing.value) }
        addSource(TenantSettings.offlineEnabled) { setToolbarColors(TenantSettings.tintColor.value, it, refreshing.value) }
        addSource(refreshing) { setToolbarColors(TenantSettings.tintColor.value, TenantSettings.offlineEnabled.value, it) }
    }

    val headerBitmap: LiveData<Bitmap>
        get() = UserData.profileImageLiveData

    /**
     * While chat is disabled or unset the badge is 0; otherwise it copies ChatState.count, which
     * may still be null.
     */
    val badgeCount: LiveData<Int> = MediatorLiveData<Int>().apply {
        addSource(TenantSettings.chatEnabled) {
            value = if( it == true ) ChatState.count.value else 0
        }
        addSource(ChatState.count) {
            value = if( TenantSettings.chatEnabled.value != true ) 0 else it
        }
    }

    /**
     * Mirrors every value of NotificationCenterState.unread unchanged.
     */
    val connected: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(NotificationCenterState.unread) {
            value = it
        }
    }

    val enabled: LiveData<Boolean> = TenantSettings.searchEnabled
    val busy = MutableLiveData<Boolean>()

    val visible: LiveData<Boolean> = TenantSettings.socialEnabled

    private val animatedColor = AnimatedColorData().apply {
        fun animateToolbarColor(busy: Boolean?) {
            val toolbarColor = TenantSettings.primaryColor.value

            // Does nothing while busy is null or the primary color is not yet known.
            if (busy != null && toolbarColor != null) {
                // On Android, cancel() also runs the old animator's onAnimationEnd, so value
                // briefly turns null and lastFlag takes the previous busy value.
                animator?.cancel()
                // Busy animates from the primary color to white, not busy from white back to the
                // primary color, over 250 ms.
                animator = ValueAnimator.ofObject(ArgbEvaluator(), if( busy ) toolbarColor else Color.WHITE, if( !busy ) toolbarColor else Color.WHITE).apply {
                    duration = 250

                    addUpdateListener {
                        value = it.animatedValue as Int
                    }

                    addListener(object: AnimatorCallbacks {
                        override fun onAnimationEnd(animation: Animator) {
                            // Clearing the value hands badgeColor back to its static color.
                            value = null
                            lastFlag = busy
                        }
                    })

                    start()
                }
            }
        }

        addSource(busy) {
            // lastFlag changes only when an animation ends, so busy emitting the same value after
            // a finished animation is ignored, while emissions during an animation restart it.
            if( lastFlag != it ) animateToolbarColor(it)
        }
    }

    fun reset() {
        // Reset live data values to recalculate result

        (toolbarColors as MutableLiveData<ToolbarIconColors>).value = toolbarColors.value
        // Reassigning busy also makes every active mediator that has busy as a source recompute.
        busy.value = busy.value
        (enabled as MutableLiveData<Boolean>).value = enabled.value
        (visible as MutableLiveData<Boolean>).value = visible.value
    }

    val badgeColor: LiveData<Int> = MediatorLiveData<Int>().apply {
        fun setToolbarColor(toolbarColor: Int?, busy: Boolean?, animatedColor: Int?) {
            if( toolbarColor == null ) return

            // An animation frame always wins; otherwise white while busy is true, else the primary
            // color. Example: a mid-animation frame of grey is shown even though busy is already
            // true.
            val color = animatedColor ?: if( busy == true ) Color.WHITE else toolbarColor

            if( value != color ) value = color
        }

        addSource(TenantSettings.primaryColor) {
            setToolbarColor(it, busy.value, animatedColor.value)
        }
        addSource(busy) {
            setToolbarColor(TenantSettings.primaryColor.value, it, animatedColor.value)
        }
        addSource(animatedColor) {
            setToolbarColor(TenantSettings.primaryColor.value, busy.value, it)
        }
    }

    val toolbarVisible: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {

        fun updateBusy(tabSettings: List<TenantSettings.TabSetting>?, busy: Boolean?) {
            // Example: three tabs with one hidden leave two visible, giving true; null tab
            // settings count as 0, giving false; busy true always gives false.
            val flag = if (busy == true) false else (tabSettings?.count { !it.hidden } ?: 0) > 1
            if (value != flag) value = flag
        }

        addSource(busy) { updateBusy(TenantSettings.tabSettings.value, it) }
        addSource(TenantSettings.tabSettings) { updateBusy(it, busy.value) }
    }

    // True when the tab with id 1 exists and is hidden
    private fun List<TenantSettings.TabSetting>.hasActiveCard(): Boolean {
        val activeCard = firstOrNull { it.id == 1 }?.hidden ?: false
        return activeCard
    }

    val selectedIds = MutableLiveData<List<Int>>()
    /**
     * Starts at 0, so the flags can be computed as soon as selectedIds arrives.
     */
    val selectedIndex = MutableLiveData<Int>().apply { value = 0 }

    // Tab ids on which the respective flag may be shown
    private val tabIdsA = arrayOf(0, 1, 4)
    private val tabIdsB = arrayOf(0, 1)
    private val tabIdsC = arrayOf(2)

    /**
     * Shows the flag only when enabled is true, busy is not true, both selection values are set
     * and the id at selectedIndex is in tabIds. An index outside selectedIds hides the flag.
     */
    private fun updateShowFlags(showLive: MutableLiveData<Boolean>, tabIds: Array<Int>, enabled: Boolean?, selectedIds: List<Int>?, selectedIndex: Int?, busy: Boolean? = null) {
        // Example: selectedIds [3, 1, 2] with selectedIndex 1 selects id 1, which is in tabIdsA
        // and tabIdsB but not tabIdsC.
        val flag = enabled == true && busy != true && selectedIds != null && selectedIndex != null && selectedIds.getOrNull(selectedIndex)?.let { tabIds.contains(it) } == true

        if (showLive.value != flag) showLive.value = flag
    }

    /**
     * Gated by visible and busy, with tab ids 0, 1 and 4; visible is only read when the selection
     * or busy emits.
     */
    val showFirst: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(selectedIds) { updateShowFlags(this, tabIdsA, visible.value, it, selectedIndex.value, busy.value) }
        addSource(selectedIndex) { updateShowFlags(this, tabIdsA, visible.value, selectedIds.value, it, busy.value) }
        addSource(busy) { updateShowFlags(this, tabIdsA, visible.value, selectedIds.value, selectedIndex.value, it) }
    }

    /**
     * Gated by enabled but not by busy, with tab ids 0 and 1; enabled is only read when the
     * selection emits.
     */
    val showSecond: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(selectedIds) { updateShowFlags(this, tabIdsB, enabled.value, it, selectedIndex.value) }
        addSource(selectedIndex) { updateShowFlags(this, tabIdsB, enabled.value, selectedIds.value, it) }
    }

    val showThird: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        // Chat availability is read each time the selection emits. Later changes to
        // chatEnabled or ChatState.enabled do not update showThird until selectedIds or
        // selectedIndex emits again.
        fun chatAvailable() = TenantSettings.chatEnabled.value == true && ChatState.enabled.value == true

        addSource(selectedIds) { updateShowFlags(this, tabIdsC, chatAvailable(), it, selectedIndex.value) }
        addSource(selectedIndex) { updateShowFlags(this, tabIdsC, chatAvailable(), selectedIds.value, it) }
    }

    val showEmpty: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        // True unless busy is true, so null counts as not busy, but nothing is emitted until busy
        // first emits.
        addSource(busy) { value = it != true }
    }
}
