/*
 * Opens a card screen: the bound card id is parsed as an integer, the category chooses the details
 * or push screen, and both ids travel as extras.
 */
package com.prilavik.one.actions

import android.content.Context
import android.content.Intent
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.control.OpenCardAction
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.TargetScreen
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openCardActionCoroutine(viewModel: ViewModel, action: OpenCardAction, context: Context): Actionable {
    val cardId: Int? = viewModel.resolveBindings(action.cardId)?.toIntOrNull()

    val targetScreen = TargetScreen.parse(action.category?.toInt() ?: 0)
    // A missing or non-numeric card id shows a toast on the main thread and fails the action.
    if(cardId == null){
        withContext(Dispatchers.Main) {
            context.showToast(R.string.toast_card_not_available_anymore)
        }
        return false
    }
    val intentClass = when (targetScreen) {
        TargetScreen.DetailsScreen -> {
            CardDetailActivity::class.java
        }
        else -> PushActivity::class.java
    }
    val intent = Intent(context, intentClass).apply {
        // A random suffix makes each intent's action unique, so two opens of one card do not
        // compare as equal intents.
        this.action = "$cardId${Math.random()}"
    }
    intent.apply {
        putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", viewModel.appId)
        putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId)
    }.also {
        context.startActivity(it)
    }
    return true
}
