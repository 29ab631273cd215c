package utils

import android.app.Activity
import android.view.WindowManager

object WindowUtil {
    /** True shows the status bar, false hides it for the full screen. */
    fun setFullScreen(activity: Activity?, showSystemBars: Boolean) {
        val window = activity?.window ?: return
        if (showSystemBars) window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
