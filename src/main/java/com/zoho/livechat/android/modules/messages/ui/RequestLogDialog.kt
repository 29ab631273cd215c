package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import dialogs.LogsSelectionDialog
import utils.DateUtil

internal fun ChatFragment.requestLogDialog(items: ArrayList<String>) {
    val builder = LogsSelectionDialog(activity) { dialog, which ->
        buildOnRequestLogChoice(items, dialog, which)
    }

    builder.setLogs(items)
    builder.show()
}

private fun ChatFragment.buildOnRequestLogChoice(
    list: ArrayList<String>,
    dialog: DialogInterface,
    which: Int
) {
    // Any other button is ignored.
    when (which) {
        DialogInterface.BUTTON_POSITIVE -> {
            // Logs are sent only when both the visitor id and the chat id are present. The dialog
            // closes either way.
            if (DateUtil.isNotNull(currentChat?.visitorid) && DateUtil.isNotNull(currentChat?.chid)) {
                chatViewModel.sendLogs(
                    currentChat?.visitorid!!,
                    currentChat?.convID,
                    currentChat?.chid!!,
                    list
                )
            }
            dialog.dismiss()
        }
        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
    }
}
