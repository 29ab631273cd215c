/*
 * Reads and writes messages in ChatStore and pulls messages from the chat server. Server fetches
 * run on the IO dispatcher and parse JSON with one shared Gson. Saved server messages are forced
 * onto the requested chat id, and the newest one by server time can become the chat's last
 * message. replaceMessage and isMessagePresent wrap exceptions in MessageBatchResult; saveMessage
 * and the sync calls do not.
 */
package messages

import app.chat.server.ServerApi
import com.google.gson.Gson
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mappers.toMessage
import ml.MessageBatchResult

/** Messages of the local store, and their sync from the chat server. */
class MessageRepository {
    private val gson = Gson()

    suspend fun saveMessage(messageEntity: MessageEntity) = ChatStore.saveMessage(messageEntity)

    /**
     * Removal comes before saving, and an exception from either step becomes an ErrorResult.
     */
    suspend fun replaceMessage(old: MessageEntity, new: MessageEntity): MessageBatchResult<Unit> = result {
        ChatStore.removeMessage(old)
        ChatStore.saveMessage(new)
    }

    suspend fun isMessagePresent(chatId: String, messageId: String?): MessageBatchResult<Boolean> =
        result { ChatStore.message(chatId, messageId) != null }

    /** Stores the chat's server messages newer than [fromServerTime]. */
    suspend fun syncMessages(chatId: String, fromServerTime: Long, updateLocalChat: Boolean) {
        // Nothing is saved when fetch yields null.
        fetch("${ServerApi.conversationUrl(chatId)}/messages?from=$fromServerTime", Array<MessageEntity>::class.java)
            ?.let { save(chatId, it.toList(), updateLocalChat) }
    }

    /** Stores the server's copy of one message. */
    suspend fun syncMessage(chatId: String, uid: String?, replyToUid: String?, updateLocalChat: Boolean) {
        // The path uses uid, or replyToUid when uid is null.
        fetch("${ServerApi.conversationUrl(chatId)}/messages/${uid ?: replyToUid}", MessageEntity::class.java)
            ?.let { save(chatId, listOf(it), updateLocalChat) }
    }

    private suspend fun <T> fetch(url: String, type: Class<T>): T? =
        withContext(Dispatchers.IO) { ServerApi.get(url)?.let { gson.fromJson(it, type) } }

    private fun save(chatId: String, entities: List<MessageEntity>, updateLocalChat: Boolean) {
        // Each entity is saved with its chat id replaced by the requested one, whatever the server
        // sent.
        entities.forEach { ChatStore.saveMessage(it.copy(chatId = chatId)) }
        val application = MobilistenInitProvider.application()
        // Picks the newest by server time; for example, of messages at 100 and 250, the one at 250
        // becomes the chat's last message. An empty list changes nothing.
        val latest = entities.maxByOrNull { it.time.serverTime }
        // toMessage needs the application to format the time, so without it the chat is left
        // unchanged.
        if (updateLocalChat && application != null && latest != null) {
            ChatStore.updateChat(chatId) { lastMessage = latest.toMessage(application, gson) }
        }
    }

    /**
     * The exception is dropped, so every ErrorResult from this helper carries null.
     */
    private inline fun <T> result(block: () -> T): MessageBatchResult<T> =
        runCatching { MessageBatchResult.SuccessResult(block()) }.getOrElse { MessageBatchResult.ErrorResult(null) }
}
