/*
 * Field-level updates to stored chats through ChatStore.updateChat. Each runs under the store's
 * lock, and a chat missing from the store is left alone.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Conversation rows of the local store; a null argument leaves that field as it is. */
class a_2 {
    /**
     * For example, p(id, unreadCount = 0) clears the unread count and leaves every other field;
     * each call counts as one change.
     */
    suspend fun p(
        id: String,
        lastModifiedTime: Long? = null,
        isBot: Boolean? = null,
        unreadCount: Int? = null,
        senderName: String? = null,
        senderId: String? = null,
        senderPicUrl: String? = null,
        latestMessage: Message? = null,
        waitingStartTime: Long? = null,
        waitingEndTime: Long? = null,
        queuedBotMessageBatchId: Int? = null,
    ) = ChatStore.updateChat(id) {
        lastModifiedTime?.let { this.lastModifiedTime = it }
        isBot?.let { this.isBot = it }
        unreadCount?.let { this.unreadCount = it }
        senderName?.let { attenderName = it }
        senderId?.let { attenderId = it }
        senderPicUrl?.let { attenderPicUrl = it }
        latestMessage?.let { lastMessage = it }
        waitingStartTime?.let { waitingTimerStartTime = it }
        waitingEndTime?.let { waitingTimerEndTime = it }
        queuedBotMessageBatchId?.let { this.queuedBotMessageBatchId = it }
    }

    suspend fun o(
        chatId: String?, lastModifiedTime: Long?, isBot: Boolean, unreadCount: Int, senderName: String?, attenderEmail: String?,
        senderId: String?, senderPicUrl: String?, lastMessage: Message, waitingStartTime: Long, waitingEndTime: Long,
    ) = chatId?.let {
        // Everything except queuedBotMessageBatchId goes through p, then attenderEmail is written
        // on its own, where null does clear it. A null chatId skips both writes and returns null.
        p(it, lastModifiedTime, isBot, unreadCount, senderName, senderId, senderPicUrl, lastMessage, waitingStartTime, waitingEndTime)
        ChatStore.updateChat(it) { this.attenderEmail = attenderEmail }
    }

    /**
     * Both fields are written together; a position of 0 or less keeps canShowQueue false.
     */
    suspend fun n(chatId: String, queuePosition: Long, avgResponseTime: Long) = ChatStore.updateChat(chatId) {
        this.queuePosition = queuePosition
        this.avgResponseTime = avgResponseTime
    }
}
