/*
 * In-memory maps of chats by id and of messages by chat, then by key, with every method
 * synchronized on the object. Each write bumps a StateFlow counter so collectors know to re-read.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The process's one local store of chats and their messages; [changes] counts every write. */
object ChatStore {
    private val chats = LinkedHashMap<String, SalesIQChat>()
    private val messages = LinkedHashMap<String, MutableMap<String, MessageEntity>>()
    private val changeCount = MutableStateFlow(0L)
    val changes: StateFlow<Long> get() = changeCount

    private fun changed() = changeCount.value++

    @Synchronized fun chats(): List<SalesIQChat> = chats.values.toList()

    @Synchronized fun chat(chid: String?): SalesIQChat? = chats[chid]

    @Synchronized fun saveChat(chat: SalesIQChat) {
        chats[chat.chid] = chat
        changed()
    }

    @Synchronized fun updateChat(chid: String?, update: SalesIQChat.() -> Unit) {
        // An unknown chat returns early and counts no change.
        chats[chid]?.update() ?: return
        changed()
    }

    @Synchronized fun messages(chatId: String?): List<MessageEntity> =
        messages[chatId]?.values?.sortedBy { it.time.serverTime } ?: emptyList()

    @Synchronized fun message(chatId: String?, messageId: String?): MessageEntity? = messages[chatId]?.get(messageId)

    @Synchronized fun saveMessage(entity: MessageEntity) {
        // A message with an existing key replaces the stored one.
        messages.getOrPut(entity.chatId) { LinkedHashMap() }[entity.key()] = entity
        changed()
    }

    @Synchronized fun removeMessage(entity: MessageEntity): Boolean =
        (messages[entity.chatId]?.remove(entity.key()) != null).also { if (it) changed() }

    /**
     * Without an id, the server time is the key, so two id-less messages with equal times share
     * one slot.
     */
    private fun MessageEntity.key() = messageId ?: time.serverTime.toString()
}
