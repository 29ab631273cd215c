package com.zoho.livechat.android

import android.app.NotificationManager
import android.content.Context

object NotificationHelper {
    /** Removes the notifications that c_2 posted for the chat. */
    fun clearChatNotifications(context: Context?, chid: String?) {
        val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.activeNotifications.filter { it.tag == chid }.forEach { manager.cancel(it.tag, it.id) }
    }
}
