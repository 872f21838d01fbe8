/*
 * Reads a card id and a definition id from the launching intent, finds or loads that card, and
 * puts its summary view into a vertical layout inside a scroll view. The lookup runs in a
 * coroutine launched from onCreate, so the view is built only after the card is found. The index
 * view model records the card's id. The starter object sends the summary card's activity launches
 * through this activity, so their results come back here.
 */
package com.prilavik.one.activities

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.cards.model.CardIndexViewModel
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.data.Card
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.launch

/**
 * Shows the summary of the card a push notification or an open-card action names; it closes when
 * that card is removed.
 */
class PushActivity : AppFieldContainerActivity() {

    /**
     * Created on first use, once the card is found; its factory gets a callback that finishes this
     * activity.
     */
    private val indexViewModel by lazy {
        ViewModelProviders.of(this, CardIndexViewModel.Factory { finish() }).get(CardIndexViewModel::class.java)
    }

    /**
     * The summary card starts its activities through this object, so they start from this activity
     * with their request codes.
     */
    private val starter = object : SummaryCard.CardStarter() {
        override fun startActivityForCard(intent: Intent, requestCode: Int) {
            startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is -1 when the extra is missing, and -1 then goes to the repository lookups like
        // any other id.
        val cardId = intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1)
        val definitionId = intent.getStringExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID")
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(content) })

        launch {
            // A card that is not in the stream yet is loaded and added to the hub.
            val card = CardRepository.getCard(cardId)
                ?: CardRepository.loadCardData(cardId, false)?.let { Card.create(it) }?.also {
                    // Runs only for a freshly loaded card: it is added to the hub and updated
                    // before it is shown. A card that getCard already returned is shown as it is.
                    CardRepository.addCardToHub(it)
                    CardRepository.updateCard(it)
                }
            // Null when getCard finds nothing and loadCardData, or Card.create on its data,
            // returns null.
            if (card == null) {
                AppLog.error("Card $cardId ($definitionId) is not available.")
                showToast(R.string.toast_card_not_available_anymore)
                finish()
                return@launch
            }
            // This is the view model's first use, so this line also creates it.
            indexViewModel.cardIndex = card.id
            val cardView = SummaryCard(this@PushActivity, starter, card, layoutInflater)
            cardView.showSummary()
            cardView.setupOverflowMenu()
            card.addCardView(cardView)
            content.addView(cardView)
        }
    }
}
