package com.zoho.livechat.android.modules.messages.data.local.entities

/** A message as the local store keeps it; nested parts are JSON text, read by the mapper. */
data class MessageEntity(
    val chatId: String,
    val messageId: String?,
    val sender: String? = null,
    val displayName: String? = null,
    val message: String? = null,
    val type: String? = null,
    val time: Time = Time(0),
    val acknowledgementKey: String? = null,
    val isBot: Boolean = false,
    val status: String? = null,
    val isRead: Boolean? = null,
    val meta: String? = null,
    val infoMessage: String? = null,
    val attachment: String? = null,
    val extras: String? = null,
    val comment: String? = null,
    val messageStringResourceId: Int? = null,
) {
    data class Time(val serverTime: Long, val clientTime: Long = serverTime)
}
