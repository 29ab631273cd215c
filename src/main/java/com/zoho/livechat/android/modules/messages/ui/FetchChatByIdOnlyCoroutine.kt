/*
 * Does the same lookup as fetchChatByIdCoroutine, returning the chat LiveChatUtil.getChat finds
 * for the id, possibly null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun fetchChatByIdOnlyCoroutine(chatId: String?): SalesIQChat? {
    return LiveChatUtil.getChat(chatId)
}
