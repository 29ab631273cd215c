package com.zoho.livechat.android.modules.messages.ui

internal fun ChatFragment.syncedMessagesCollector(action: ChatViewModel.SyncedMessageData?) {
    chatViewModel.messagesFlow().value?.apply {
        updateMessagesFrom(this, true)
    }
    // The chat view refreshes even when the messages flow holds no value.
    updateChatViews()
}
