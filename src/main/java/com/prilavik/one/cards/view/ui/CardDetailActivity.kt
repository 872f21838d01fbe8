/*
 * Reads the card id and definition id from the intent, finds or loads that card, and shows its
 * "DetailScreen" through a CardScreenController inside a scrolling vertical layout. The lookup
 * runs on the view model's main scope after the empty layout is set. Actions on the screen go to
 * the inner DetailActionsContext. It passes each one to an ActionsDelegate built from the card and
 * then acts on the codes in a successful result: it refills the bound views, marks the card
 * changed or closes the screen.
 */
package com.prilavik.one.cards.view.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.activities.AppFieldContainerActivity
import com.prilavik.one.cards.model.CardViewModel
import com.prilavik.one.control.ActionControl
import com.prilavik.one.data.Card
import com.prilavik.one.data.ViewModel
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.launch

/**
 * Shows the detail screen of the card named by the extras; it closes when that card is removed.
 */
class CardDetailActivity : AppFieldContainerActivity() {

    /**
     * Read lazily, first when the view model factory is built; it is -1 when the extra is missing.
     */
    private val cardId by lazy { intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1) }
    private val definitionId by lazy { intent.getStringExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID") }

    /**
     * Built with the card id and a callback that finishes this activity.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, CardViewModel.Factory(cardId) { finish() }).get(CardViewModel::class.java)
    }

    /**
     * Assigned in the coroutine once the card is found. DetailActionsContext reads it when an
     * action runs or when it is disposed, so it must be set by then.
     */
    private lateinit var controller: CardScreenController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(content) })

        // Unlike PushActivity, this screen neither adds a freshly loaded card to the hub nor
        // updates it in the repository.
        viewModel.mainScope.launch {
            // A card that is not in the stream any more is loaded on its own.
            val card = CardRepository.getCard(cardId)
                ?: CardRepository.loadCardData(cardId, false)?.let { Card.create(it) }
            if (card == null) {
                AppLog.error("Card $cardId ($definitionId) is not available.")
                showToast(R.string.toast_card_not_available_anymore)
                finish()
                return@launch
            }
            // The action context is built before controller is assigned, but it reads controller
            // only later, when it runs an action or is disposed.
            controller = CardScreenController(content, this@CardDetailActivity, card, content, DetailActionsContext(card))
            // If the screen cannot be shown, the error is logged and the activity closes rather
            // than stay empty.
            try {
                controller.showScreen("DetailScreen")
            } catch (e: Exception) {
                AppLog.error(e.message, e)
                finish()
            }
        }
    }

    /**
     * Declared inner so it can reach controller and call this activity's finish() and
     * dismissProgress().
     */
    private inner class DetailActionsContext(private val card: Card) : ActionExecutor {
        /**
         * Each context has its own delegate, built from the card's definition, app id, app version
         * and category app id.
         */
        private val actionHandler = ActionsDelegate(
            card.definition,
            card.appId,
            card.appVersion,
            card.categoryApplicationId,
            card
        )

        /**
         * Returns the delegate's success flag. On success each pair in the result is handled by
         * its first value, and codes other than 0, 189 and 658 are ignored. For example, a result
         * holding 189 and then 658 marks the card dirty, notifies its subscribers and then
         * finishes the activity.
         */
        override suspend fun executeAction(action: ActionControl<*>, data: ViewModel?): Boolean {
            val actionResult = actionHandler.executeAction(this@CardDetailActivity, action, data)
            if (actionResult.isSuccess) {
                actionResult.iterator().forEach {
                    when (it.first) {
                        // reload the card content
                        0 -> controller.refillBoundViews(card.definition)
                        // mark the card data as changed
                        189 -> {
                            card.isDirty = true
                            card.notifySubscribers()
                        }
                        // go back
                        658 -> finish()
                    }
                }
            }
            return actionResult.isSuccess
        }

        /**
         * Redraws the bound views from the card's current definition and closes any progress
         * dialog this activity shows.
         */
        override fun dispose() {
            controller.refillBoundViews(card.definition)
            dismissProgress()
        }
    }
}
