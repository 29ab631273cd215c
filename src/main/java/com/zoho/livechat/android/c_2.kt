/*
 * Posts one auto-cancelling notification per incoming message on the "chat_messages" channel. It
 * returns without posting when the application is null.
 */
package com.zoho.livechat.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/** Posts the notification of an incoming chat message. */
object c_2 {
    @JvmStatic
    fun f(application: Application?, chatId: String, acknowledgementKey: String?, displayName: String, message: String?, unreadCount: String) {
        val manager = application?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Creating an existing channel again with the same values does nothing.
        manager.createNotificationChannel(NotificationChannel("chat_messages", "Chat messages", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(application, "chat_messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(displayName)
            .setContentText(message)
            .setNumber(unreadCount.toIntOrNull() ?: 0)
            .setAutoCancel(true)
            .build()
        // Tagged with the chat id, which NotificationHelper matches to clear a chat. The same
        // acknowledgement key replaces its earlier notification, and a null key hashes to 0.
        manager.notify(chatId, acknowledgementKey.hashCode(), notification)
    }
}
