package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import dialogs.LogsSelectionDialog
import utils.DateUtil

internal fun ChatFragment.requestLogDialog(items: ArrayList<String>) {
    val builder = LogsSelectionDialog(activity) { buildOnClick, buildOnDismiss ->
        buildOnRequestLogChoice(items, buildOnClick, buildOnDismiss)
    }

    builder.setLogs(items)
    builder.show()
}

private fun ChatFragment.buildOnRequestLogChoice(
    list: ArrayList<String>,
    buildOnClick: DialogInterface,
    buildOnDismiss: Int
) {
    // buildOnDismiss carries the pressed button id and buildOnClick the dialog itself. Any other
    // button is ignored.
    when (buildOnDismiss) {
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
            buildOnClick.dismiss()
        }
        DialogInterface.BUTTON_NEGATIVE -> buildOnClick.dismiss()
    }
}
