/*
 * A process-wide singleton. Saving goes to ChatStore, while sending posts to the server in order:
 * the file first, whose reply text becomes the attachment URL, then the message as JSON, whose
 * reply is parsed back into a MessageEntity.
 */
package app.messages

import android.app.Application
import app.chat.server.ServerApi
import com.google.gson.Gson
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import prefs.PrefsUtil

/** The visitor's messages: the local store and the chat server. */
class MessagesRepository private constructor(private val application: Application) {
    private val gson = Gson()

    /** Whether the visitor may see a chat's admin-only details (the "admin_access" setting). */
    fun hasAdminAccessForChat(): Boolean = PrefsUtil.getSharedPreferences()?.getBoolean("admin_access", false) ?: false

    fun saveMessage(message: MessageEntity) = ChatStore.saveMessage(message)

    /** Sends the file, then the message pointing at it; the server's copy marked sent, or null when refused. */
    suspend fun sendMessage(message: MessageEntity, file: File?): MessageEntity? = withContext(Dispatchers.IO) {
        val url = "${ServerApi.conversationUrl(message.chatId)}/messages"
        // A failed upload returns null before the message is posted. With no file, fileKey stays
        // null and the attachment is kept as stored.
        val fileKey = file?.let { ServerApi.post("$url/${message.messageId}/file", it.asRequestBody("application/octet-stream".toMediaType())) ?: return@withContext null }
        val attachment = fileKey?.let {
            // A missing attachment starts from "{}", so every field but url takes its default.
            gson.toJson(gson.fromJson(message.attachment ?: "{}", Message.Attachment::class.java).copy(url = it))
        } ?: message.attachment
        val sent = message.copy(status = Message.d_2.Sent.name, attachment = attachment)
        ServerApi.post(url, gson.toJson(sent).toRequestBody("application/json".toMediaType()))?.let { gson.fromJson(it, MessageEntity::class.java) }
    }

    companion object {
        @Volatile private var instance: MessagesRepository? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second check stops
         * two threads building two. Later calls ignore their application argument.
         */
        fun getInstance(application: Application): MessagesRepository =
            instance ?: synchronized(this) { instance ?: MessagesRepository(application).also { instance = it } }
    }
}
