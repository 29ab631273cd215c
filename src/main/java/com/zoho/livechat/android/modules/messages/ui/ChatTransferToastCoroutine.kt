/*
 * Shows a short toast for a chat transfer error code: the two known codes get their own message,
 * and any other code gets the general failure text.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast
import com.zoho.livechat.android.R
import errors.ChatTransferError

internal fun ChatFragment.chatTransferToastCoroutine(error: Int) {
    Toast.makeText(context, when(error) {
        ChatTransferError.NO_ONLINE_USER_IN_DEPARTMENT.code -> getString(R.string.chat_transfer_no_online_users)
        ChatTransferError.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> getString(R.string.chat_transfer_in_progress)
        else -> getString(R.string.chat_transfer_failed)
    }, Toast.LENGTH_SHORT).show()
}
