package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun fetchChatFallbackCoroutine(fragment: ChatFragment): SalesIQChat? {
    // The current chat is used when the chat id lookup returns null.
    return (LiveChatUtil.getChat(fragment.chatId)
        ?: fragment.currentChat)
}
