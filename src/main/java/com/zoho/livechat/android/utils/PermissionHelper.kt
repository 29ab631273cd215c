package com.zoho.livechat.android.utils

import android.Manifest
import androidx.core.app.ActivityCompat
import com.zoho.livechat.android.provider.MobilistenInitProvider

object PermissionHelper {
    /** Asks the activity in front; its result comes back with 302 for the camera, 301 otherwise. */
    @JvmStatic
    fun requestPermission(permission: String) {
        val activity = MobilistenInitProvider.currentActivity() ?: return
        ActivityCompat.requestPermissions(activity, arrayOf(permission), if (permission == Manifest.permission.CAMERA) 302 else 301)
    }
}
