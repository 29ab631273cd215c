package com.zoho.livechat.android.utils

import android.net.Uri
import androidx.core.content.edit
import prefs.PrefsUtil

object ChatStateStore {
    /** Where the camera writes the photo being taken. */
    @JvmStatic
    lateinit var cameraImageUri: Uri

    /** The suggestions offered to the visitor (the "suggestions" setting, a JSON array), or null. */
    @JvmStatic
    fun getSuggestions(): String? = PrefsUtil.getSharedPreferences()?.getString("suggestions", null)

    /** Whether the visitor waits for an operator since a stored time; false clears it. */
    @JvmStatic
    fun setWaitingTimestamp(waiting: Boolean) {
        PrefsUtil.getSharedPreferences()?.edit {
            if (waiting) putLong("waiting_timestamp", System.currentTimeMillis()) else remove("waiting_timestamp")
        }
    }
}
