/*
 * Decides whether a conversation is gone: the chat lookup runs on the IO dispatcher, and when it
 * yields no chat the keyboard is hidden and a dialog is shown back on the caller's context.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import utils.DateUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onReceiveUnavailableCoroutine(fragment: ChatFragment) {
    val currentChat = withContext(Dispatchers.IO) {
        chatFromConvIdCoroutine(fragment)
    }
    // The dialog appears only when neither the conversation id nor the chat id finds a chat.
    if (DateUtil.isNull(currentChat)) {
        val title = fragment.getString(R.string.conversation_unavailable)
        val msg = fragment.getString(R.string.mobilisten_common_okay)
        if (DateUtil.isNotNull(fragment.view)) LiveChatUtil.hideKeyboard(fragment.view!!)
        // Both callbacks finish the activity, leaving the chat screen.
        fragment.showConfirmDialog(
            title, msg,
            { _, _ -> fragment.activity?.finish() },
            { fragment.activity?.finish() }
        )
    }
}
