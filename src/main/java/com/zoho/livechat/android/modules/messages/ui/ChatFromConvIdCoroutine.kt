package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun chatFromConvIdCoroutine(fragment: ChatFragment): SalesIQChat? {
    // The chat id lookup runs only if the conversation id finds no chat.
    return (LiveChatUtil.getChatFromConvID(fragment.conversationId)
        ?: LiveChatUtil.getChat(fragment.chatId))
}
