package com.prilavik.one.chat.view.adapters

import com.prilavik.one.chat.model.ChatChannel

/**
 * Callback when channels is selected.
 *
 */
interface ChannelSelectedCallback {

    /**
     * Channel is selected by user.
     *
     * @param channel the selected channel.
     */
    fun onChannelSelected(channel: ChatChannel)

}
