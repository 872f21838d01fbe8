/*
 * Builds one screen of a card definition into views. showScreen looks up the named screen, creates
 * each component's view (preceded by a default title card for engine versions below 8), adds it to
 * mainLayout with margins, and places the screen's actions in actionParent. Each created view is
 * recorded in boundViews, and a screen with a full-screen web element in a detail activity adds a
 * refill callback; both lists come from BoundFieldsDelegate. Coroutine work runs on the main
 * thread under a SupervisorJob that is cancelled when a hosting AppCompatActivity is destroyed.
 * showScreen must run before headerState is read.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.TitleCard
import com.prilavik.one.control.WebElement
import com.prilavik.one.data.AppScreen
import com.prilavik.one.data.Card
import com.prilavik.one.utils.AppLog
import com.prilavik.one.views.BoundFieldsDelegate
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.OneControlView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class CardScreenController(
    private val mainLayout: ViewGroup,
    private val context: Context,
    private val card: Card,
    private val actionParent: ViewGroup,
    private val actionsContext: ActionExecutor,
    private val touchListener: View.OnTouchListener? = null
) : CoroutineScope, BoundFieldsDelegate {
    /**
     * Gets every component view and the actions wrapper through registerView, in the order they
     * are added.
     */
    override val boundViews: MutableList<View> = ArrayList()
    override val refillCallbacks: MutableList<() -> Unit> = ArrayList()
    /**
     * Reading this before showScreen has run throws UninitializedPropertyAccessException, because
     * screen is lateinit.
     */
    override val headerState: AppScreen get() = screen

    private val job = SupervisorJob()
    /**
     * Work launched in this scope (refilling the bound views) runs on the main thread; the
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main
    private val cloudApplication = card.definition

    /**
     * Assigned by showScreen; each call also adds that screen's views to mainLayout.
     */
    lateinit var screen: AppScreen

    init {
        // remove external spacing, card is responsible for it
        mainLayout.setPadding(0, -AppConfig.SPACING, 0, -AppConfig.SPACING)

        // cancel running work together with the hosting activity
        (context as? AppCompatActivity)?.lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                job.cancel()
            }
        })
    }

    fun showScreen(screenName: String) {
        AppLog.info("Creating card\nApplication ID: ${card.appId}\nCard ID: ${card.id}")
        // A missing screen throws, and SummaryCard.showSummary turns that into a false result.
        screen = cloudApplication.getScreen(screenName)
            ?: throw IllegalStateException("Card screen not found: $screenName")

        val appContent = screen.appContent
        // Only the summary screen gets the touch listener attached to its components.
        val isSummaryScreen = screenName == "SummaryScreen"

        if (cloudApplication.engineVersion < 8) {
            addComponent(
                TitleCard.default,
                isSummaryScreen
            )
        }
        // Set once any component is a full-screen WebElement; the whole list is still added first.
        var hasFullScreen = false
        appContent.content.forEach { comp ->
            addComponent(comp, isSummaryScreen)

            if (comp is WebElement && comp.isFullScreen) {
                hasFullScreen = true
            }
        }

        // Summary hosts never register this callback, because it needs the context to be a
        // CardDetailActivity.
        if (hasFullScreen && context is CardDetailActivity) {
            addRefillCallback {
                (context as CardDetailActivity).handleFullScreenWebControl(mainLayout, mainLayout)
            }
        }

        appContent.actions?.let {
            // The actions go into actionParent rather than mainLayout, but are still registered as
            // bound views.
            val actions = CardActionsWrapper(context, card, it, actionsContext)
            actionParent.addView(actions)
            actions.registerView()
        }
    }

    private fun addComponent(comp: ComponentElement<*>, isSummaryScreen: Boolean) {
        // The cast requires the hosting context to implement FullScreenWebHost; any other context
        // throws ClassCastException here.
        val component = comp.createView(
            context,
            cloudApplication,
            null,
            context as FullScreenWebHost,
            actionsContext
        )
        if (isSummaryScreen) {
            touchListener?.let { component.attachTouchListener(it) }
        }
        mainLayout.addView(component, component.createLayoutParams())
        component.registerView()
    }

    /**
     * Every child fills the width and wraps its height, with SPACING above and below.
     */
    private fun View.createLayoutParams(): ViewGroup.LayoutParams {
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val isDetailActivity = this@CardScreenController.context is CardDetailActivity

        // Detail activities use the detail margin; every other host uses the default margin.
        val spacing = if (isDetailActivity) {
            AppConfig.detailMargin()
        } else {
            AppConfig.defaultMargin()
        }

        // controls flagged with 1 take no horizontal margin:
        val hMargin = if (this is OneControlView<*> && hasFlag(1)) {
            0
        } else {
            spacing
        }

        params.setMargins(hMargin, AppConfig.SPACING, hMargin, AppConfig.SPACING)

        return params
    }

    private fun View.registerView() {
        addBoundView(this)
    }

    /**
     * Non-OneControlView views are skipped, so they get no listener.
     */
    private fun View.attachTouchListener(listener: View.OnTouchListener) {
        if (this is OneControlView<*>) {
            touchListener = listener
        }
    }

}
