package com.prilavik.one.chat.view.adapters

import com.prilavik.one.chat.model.SelectedChatActor

/**
 * Callback for actor on selected.
 *
 */
interface ActorSelectedCallback {

    /**
     * Actor selected.
     *
     * @param actor the actor that was selected.
     */
    fun onActorSelected(actor: SelectedChatActor)

}
