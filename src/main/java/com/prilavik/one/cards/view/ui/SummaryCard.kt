/*
 * Shows one card as a list item: a header view and a content layout stacked vertically, with the
 * content filled by CardScreenController from the "SummaryScreen" screen. If the definition has a
 * detail screen, a tap with no movement over 10 pixels opens the detail through CardStarter.
 * Actions run by the card's components pass through CardActionsContext to ActionsDelegate, and
 * each result code leads to a refill, a dirty flag or opening the detail. Callers build the card,
 * then call showSummary and, if needed, setupOverflowMenu.
 */
package com.prilavik.one.cards.view.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.control.ActionControl
import com.prilavik.one.data.Card
import com.prilavik.one.data.ViewModel
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.AppLog
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class SummaryCard(
    private val cardContext: PrilavikActivity,
    private val starter: CardStarter,
    val cardData: Card,
    val inflater: LayoutInflater
) : LinearLayout(cardContext) {
    private val headerLayout = inflater.inflate(R.layout.card_header, this, false)
    private val overflowButton = headerLayout.findViewById<View>(R.id.overflow_menu)
    private val contentLayout = inflater.inflate(R.layout.card_content, this, false) as LinearLayout
    private val actionHandler = ActionsDelegate(
        cardData.definition,
        cardData.appId,
        cardData.appVersion,
        cardData.categoryApplicationId,
        cardData
    )

    /**
     * Null when there is no detail screen, so neither the card nor its summary components react to
     * taps.
     */
    private val touchListener = if (cardData.definition.hasDetailScreen()) {
        object : OnTouchListener {
            private var moved = false

            /**
             * Raw screen coordinates of the last ACTION_DOWN. It is never reset, so a MOVE with no
             * prior DOWN counts as moved.
             */
            private var downPosition: Pair<Float, Float>? = null

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        downPosition = Pair(event.rawX, event.rawY)
                        moved = false
                        // Returning false lets the event go on to the normal view handling.
                        return false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val pos1 = downPosition
                        // The threshold is in pixels on each axis. With a DOWN at (100, 100), a
                        // MOVE to (108, 105) still counts as a tap, while (111, 100) marks it
                        // moved.
                        val threshold = 10
                        moved =
                            pos1 == null ||
                            (abs(event.rawX - pos1.first) > threshold || abs(event.rawY - pos1.second) > threshold)
                        return false
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!moved) {
                            performClick()
                            starter.startCard(cardContext, cardData.id)
                            // Only an UP after an unmoved gesture consumes the event and opens the
                            // detail.
                            return true
                        }
                        return false
                    }
                }
                return false
            }
        }
    } else {
        null
    }


    private val actionsContext = CardActionsContext()
    /**
     * Properties initialize in declaration order, so touchListener and actionsContext must be
     * declared above this line or the controller would receive null.
     */
    private val contentController = CardScreenController(
        contentLayout,
        cardContext,
        cardData,
        this,
        actionsContext,
        touchListener
    )

    private var offlineHeader: LinearLayout? = null

    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.card_background)

        // trigger onClick, in order to launch card detail-view:
        if (cardData.definition.hasDetailScreen()) {
            isClickable = true
        }

        // Reuse existing header layout:
        addView(headerLayout)

        addView(contentLayout)

        setOnTouchListener(this.touchListener)

        if (cardData.isImportant) {
            val exclamationBar = headerLayout.findViewById<View>(R.id.important_banner)
            exclamationBar.background = ShapeDrawable(ExclamationBadgeShape(cardContext))

            // Moves the overflow button a further 7dp away from the end edge when the important
            // banner is shown.
            val lp = overflowButton.layoutParams as RelativeLayout.LayoutParams
            lp.marginEnd += ImageUtils.dpToPx(7)
            overflowButton.layoutParams = lp
        }

        // Configure offline-header
        if (!cardData.isOfflineModeSupported) {
            offlineHeader = headerLayout.findViewById(R.id.layout_offline_header)
            // Only cards without offline support get the offline header reference; for other cards
            // setOfflineVisibility does nothing.
            setOfflineVisibility(PrilavikOne.isForegroundAllowed)
        }

        findViewById<SlimSourceHeader>(R.id.header_slim).bindCard(cardData)
    }

    /**
     * Returns false instead of throwing when the screen is missing or building it fails; the error
     * is logged.
     */
    fun showSummary(): Boolean {
        return try {
            contentController.showScreen("SummaryScreen")
            true
        } catch (e: Exception) {
            AppLog.error(e.message, e)
            false
        }
    }

    fun setupOverflowMenu() {
        if (cardData.isDismissible) {
            overflowButton.visibility = View.VISIBLE
            overflowButton.setOnClickListener {
                // The only menu entry is dismiss, so any item click removes the card with an undo
                // snackbar; returning false leaves the click unconsumed.
                val items = listOf(cardContext.resources.getString(R.string.dismiss_card))
                val popupMenu = PopupMenu(cardContext, it)
                items.forEachIndexed { i, title -> popupMenu.menu.add(0, i, i, title) }
                popupMenu.setOnMenuItemClickListener {
                    CardRepository.removeCard(cardData.id, true)
                    false
                }
                popupMenu.show()
            }
        }
    }

    /**
     * Changes nothing unless offline mode is enabled for the tenant; then the header is hidden
     * while online and shown while offline.
     */
    private fun setOfflineVisibility(online: Boolean) {
        offlineHeader?.let {
            if (TenantSettings.offlineEnabled.value == true) {
                it.visibility = if (online) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Refills the bound views from the current definition and then dismisses the activity's
     * progress indicator.
     */
    private fun bindCard() {
        contentController.refillBoundViews(cardData.definition)
        finishContext()
    }

    fun finishContext() {
        cardContext.dismissProgress()
    }

    inner class CardActionsContext : ActionExecutor {
        override suspend fun executeAction(
            action: ActionControl<*>,
            viewModel: ViewModel?
        ): Boolean {
            val actionResult = actionHandler.executeAction(cardContext, action, viewModel)

            return if (actionResult.isSuccess) {
                // Result codes not listed below are ignored.
                actionResult.iterator().forEach {
                    when (it.first) {
                        // reload the card content, here and in the rows of every stream that shows the card
                        0 -> {
                            bindCard()
                            cardData.notifySubscribers()
                        }
                        // mark the card data as changed
                        189 -> {
                            cardData.isDirty = true
                            cardData.notifySubscribers()
                        }
                        // open the card detail
                        750 -> {
                            starter.startCard(cardContext, cardData.id)
                        }
                    }
                }
                // The result is always true on this branch; the else branch reports a failed
                // action as false.
                actionResult.isSuccess
            } else {
                false
            }
        }

        override fun dispose() {
            // Disposal also refills the card, which dismisses any progress indicator still
            // showing.
            bindCard()
        }
    }

    fun updateHeader() {
        // Assumes the header_slim view is present, as the init block does.
        findViewById<SlimSourceHeader>(R.id.header_slim).hideUnseenIndicator()
    }

    abstract class CardStarter {
        /**
         * The request code is fixed, so every card start reaches startActivityForCard with the
         * same value.
         */
        fun startCard(context: Context, cardId: Int) {
            val intent = createCardIntent(context, cardId)
            startActivityForCard(intent, 5555)
        }

        /**
         * Subclasses may change the intent; the default targets CardDetailActivity and carries the
         * card id as an extra.
         */
        protected open fun createCardIntent(context: Context, cardId: Int): Intent {
            val intent = Intent(context, CardDetailActivity::class.java)
            intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId)
            return intent
        }

        protected abstract fun startActivityForCard(intent: Intent, requestCode: Int)
    }
}
