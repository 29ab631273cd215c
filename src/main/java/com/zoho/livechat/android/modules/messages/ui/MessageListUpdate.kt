package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal fun ChatFragment.messageListUpdate(messages: MutableList<Message>?) {
    // A null list leaves both the messages and the chat view untouched.
    messages?.let {
        updateMessagesFrom(it)
        updateChatViews()
    }
}
