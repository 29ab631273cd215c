package com.zoho.livechat.android.modules.messages.ui

import android.widget.EditText
import androidx.appcompat.app.b_2
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Implements () -> Unit, so it can be passed wherever a plain callback is expected.
 */
class KeyboardDismissAction(
    private val ex: EditText,
    private val alertDialog: b_2
) : (() -> Unit) {
    override operator fun invoke() {
        ex.onKeyboardDismiss(alertDialog)
    }

    /**
     * The keyboard is hidden before the dialog is dismissed.
     */
    private fun EditText.onKeyboardDismiss(dialog: b_2) {
        LiveChatUtil.hideKeyboard(this)
        dialog.dismiss()
    }
}
