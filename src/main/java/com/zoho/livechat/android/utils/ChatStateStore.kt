package com.zoho.livechat.android.utils

import androidx.core.content.edit
import prefs.PrefsUtil

object ChatStateStore {
    /** Whether the visitor waits for an operator since a stored time; false clears it. */
    @JvmStatic
    fun setWaitingTimestamp(waiting: Boolean) {
        PrefsUtil.getSharedPreferences()?.edit {
            if (waiting) putLong("waiting_timestamp", System.currentTimeMillis()) else remove("waiting_timestamp")
        }
    }
}
