/*
 * Builds and shows plain AlertDialogs for an activity.
 */
package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object DialogUtil {
    fun createAlertDialogBuilder(activity: Activity) = AlertDialog.Builder(activity)

    fun showAlert(activity: Activity, message: String, positiveButtonText: String) {
        // The positive button has no listener, so tapping it only dismisses the dialog.
        createAlertDialogBuilder(activity).setMessage(message).setPositiveButton(positiveButtonText, null).show()
    }
}
