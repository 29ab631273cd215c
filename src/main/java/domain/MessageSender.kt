/*
 * Runs one send through MessagesRepository as a suspending use case. It saves the message twice,
 * so the store first shows it in progress and then with the send's outcome.
 */
package domain

import app.messages.MessagesRepository
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import serialization.GsonUtil

/** The one send path: stores the message as sending, sends it with its file, then stores it sent or failed. */
class MessageSender(private val repository: MessagesRepository) {
    suspend operator fun invoke(
        chatId: String, msgId: String?, content: String, authorId: String?, meta: String, type: Message.MessageType,
        attachment: Message.Attachment?, extras: Message.Extras?, files: List<File>?,
    ) {
        val gson = GsonUtil.getGson()
        // A numeric msgId doubles as the timestamp; for example, "1700000000000" gives time
        // 1700000000000. A missing or non-numeric id falls back to the current time, and a missing
        // id then becomes that time as text.
        val time = msgId?.toLongOrNull() ?: System.currentTimeMillis()
        // The first status is Uploading when files are given and Sending otherwise; an empty meta
        // is stored as null.
        val message = MessageEntity(
            chatId, msgId ?: time.toString(), sender = authorId, message = content, type = type.name, time = MessageEntity.Time(time),
            status = (if (files.isNullOrEmpty()) Message.d_2.Sending else Message.d_2.Uploading).name, meta = meta.ifEmpty { null },
            attachment = attachment?.let { gson.toJson(it) }, extras = extras?.let { gson.toJson(it) },
        )
        repository.saveMessage(message)
        // sendMessage receives only the first file of the list. When it returns null, a Failure
        // copy is stored instead.
        repository.saveMessage(repository.sendMessage(message, files?.firstOrNull()) ?: message.copy(status = Message.d_2.Failure.name))
    }
}
