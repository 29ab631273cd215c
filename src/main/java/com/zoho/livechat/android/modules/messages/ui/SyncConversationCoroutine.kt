package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.provider.ConversationSyncer

/**
 * The current chat is passed as is, even when it is null.
 */
internal fun ChatFragment.syncConversationCoroutine() = ConversationSyncer.syncConversation(currentChat)
