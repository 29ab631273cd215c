package com.zoho.livechat.android.modules.messages.ui

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Implements () -> Unit, so it can be passed wherever a plain callback is expected.
 */
class KeyboardDismissAction(
    private val ex: EditText,
    private val alertDialog: AlertDialog
) : (() -> Unit) {
    override operator fun invoke() {
        ex.onKeyboardDismiss(alertDialog)
    }

    /**
     * The keyboard is hidden before the dialog is dismissed.
     */
    private fun EditText.onKeyboardDismiss(dialog: AlertDialog) {
        LiveChatUtil.hideKeyboard(this)
        dialog.dismiss()
    }
}
