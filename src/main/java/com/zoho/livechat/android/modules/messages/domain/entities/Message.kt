/*
 * Immutable domain form of one chat message and its nested parts. Attachment has a default for
 * every field, so Gson can build it from "{}" as MessagesRepository does.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import attachments.AttachmentKind

/** One chat message as the screens show it, mapped from the stored MessageEntity. */
data class Message(
    val id: String,
    val chatId: String?,
    val message: String?,
    val type: MessageType? = null,
    val sender: String? = null,
    val displayName: String? = null,
    val serverTime: Long? = null,
    val clientTime: Long? = null,
    val formattedClientTime: String? = null,
    val status: d_2? = null,
    val isRead: Boolean? = null,
    val isBot: Boolean = false,
    val meta: Meta? = null,
    val infoMessage: InfoMessage? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val comment: String? = null,
    val messageStringResourceId: Int? = null,
) {
    /** Delivery status. */
    enum class d_2 { Sending, Uploading, Sent, Failure }

    /**
     * OnSendListener receives one of these for each message a row sends.
     */
    enum class MessageType { Text, Info, Image, Video, Audio, File, WidgetInputDropdown, LoadMore }

    data class Meta(
        val typingDelay: Long? = null,
        val displayCard: DisplayCard? = null,
        val metaType: MetaType? = null,
    ) {
        data class DisplayCard(val image: String? = null, val phrases: List<Phrase>? = null) {
            data class Phrase(val text: String? = null)
        }

        enum class MetaType { ContentModerationWaring, ContentModerationClose, ContentModerationBlock }
    }

    data class InfoMessage(val mode: String? = null, val operationUser: OperationUser? = null) {
        data class OperationUser(val name: String? = null, val id: String? = null, val imageFileKey: String? = null)

        /** Info message modes. */
        enum class a_2(val value: String) { ChatMonitorJoin("chat_monitor_join") }
    }

    /**
     * size is checked against Extras.localFileSize to tell whether a local copy is complete, and
     * it is sent as file_size when downloading.
     */
    data class Attachment(
        val fileName: String? = null,
        val size: Long = 0,
        val url: String? = null,
        val fileType: String? = null,
        val dimensions: Dimension? = null,
        val rating: Int? = null,
    ) {
        data class Dimension(val width: Int, val height: Int)
    }

    /**
     * With the default localFileSize of 0, BaseViewHolder counts a copy complete only if the
     * attachment's size is also 0 or less.
     */
    data class Extras(
        val localFilePath: String? = null,
        val localFileSize: Long = 0,
        val duration: Long = -1,
        val formattedDuration: String? = null,
        val attachmentKind: AttachmentKind? = null,
        val largeFileName: String? = null,
    )
}
