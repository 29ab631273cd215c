/*
 * Returns whatever chat LiveChatUtil.getChat finds for the id, which may be null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun fetchChatByIdCoroutine(chatId: String?): SalesIQChat? {
    return LiveChatUtil.getChat(chatId)
}
