/*
 * Writes push-notification rows through the content resolver into ChatDataProvider's
 * push_notifications table.
 */
package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.content.ContentValues

/** Push-notification rows. */
object a_2 {
    @JvmStatic
    fun insertPushNotification(
        resolver: ContentResolver, chatId: String, sender: String?, displayName: String?, source: b_2.b_3,
        title: String?, imageUrl: String?, message: String?, department: String?, payload: String?, serverTime: Long,
    ) {
        // LiveChatUtil.isNotificationShown later finds rows by chid and time, so those two columns
        // identify a notification; the source is stored as its enum name.
        resolver.insert(ProviderContract.PushNotifications.CONTENT_URI, ContentValues().apply {
            put("chid", chatId)
            put("sender", sender)
            put("dname", displayName)
            put("source", source.name)
            put("msg", message)
            put("time", serverTime)
        })
    }
}
