/*
 * Keeps a list of log names and shows them in a titled dialog whose two buttons report to one
 * callback.
 */
package dialogs

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R

/** Lists the log files the operator asked for, with OK and Cancel. */
class LogsSelectionDialog(private val activity: Activity?, private val onClick: (DialogInterface, Int) -> Unit) {
    private var logs = arrayOf<String>()

    fun setLogs(logs: ArrayList<String>) {
        // Call this before show(), which reads whatever array is current.
        this.logs = logs.toTypedArray()
    }

    fun show() {
        // With no activity, no dialog is shown.
        activity ?: return
        // The items have no click listener. The callback tells the buttons apart by its which
        // argument, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog.Builder(activity).setTitle(R.string.livechat_logs_title)
            .setItems(logs, null)
            .setPositiveButton(R.string.ok, onClick).setNegativeButton(R.string.livechat_cancel, onClick).show()
    }
}
