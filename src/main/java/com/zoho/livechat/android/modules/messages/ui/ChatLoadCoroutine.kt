package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Returns whatever LiveChatUtil.getChat gives for chatId, which may be null.
 */
internal fun ChatFragment.chatLoadCoroutine(): SalesIQChat? = LiveChatUtil.getChat(chatId)
