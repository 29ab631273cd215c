/*
 * Converts messages between three shapes. Conversation event tables become stored MessageEntity
 * rows, whose nested objects are JSON strings. Entities become Message domain objects with parsed
 * nested objects and a formatted local time. Message objects go back to entities for storage. The
 * last two are near-inverses, with the given Gson turning nested objects to and from JSON.
 */
package mappers

import android.app.Application
import android.text.format.DateFormat
import com.google.gson.Gson
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import helpers.TimeUtil
import java.util.Date
import java.util.Hashtable
import utils.JsonUtil

/** A message table of a conversation event; its fields may also sit in the nested "msg" table. */
fun Hashtable<String, Any?>.toMessageEntity(chid: String, conversationObj: SalesIQChat? = null): MessageEntity {
    // The event's "msg" key holds either a nested table or the plain text. The nested table
    // supplies any field the top level lacks.
    val nested = this["msg"] as? Map<*, *>
    // Top-level keys win over nested ones; for example, a top-level "time" hides a nested one.
    // Values become strings, or null when absent.
    fun value(key: String) = (this[key] ?: nested?.get(key))?.toString()
    val user = (this["opr"] ?: nested?.get("opr")) as? Map<*, *>
    // Any "module" value marks the event as an info message. It is stored as InfoMessage JSON
    // holding "mode" and the "opr" user's name, id and image key.
    val info = value("module")?.let {
        val operationUser = user?.let { Message.InfoMessage.OperationUser(it["name"]?.toString(), it["id"]?.toString(), it["imagekey"]?.toString()) }
        Gson().toJson(Message.InfoMessage(value("mode"), operationUser))
    }
    // The chat id comes from the conversation's chid, then from LiveChatUtil's resolution of chid,
    // then from chid itself. The type is Info for info events, else "msgtype", else Text. A
    // missing or non-numeric "time" becomes the current time.
    return MessageEntity(
        chatId = conversationObj?.chid ?: LiveChatUtil.getChatid(chid) ?: chid,
        messageId = value("msgid"),
        sender = value("sender"),
        displayName = value("dname"),
        message = this["msg"] as? String ?: nested?.get("text")?.toString(),
        type = if (info != null) Message.MessageType.Info.name else value("msgtype") ?: Message.MessageType.Text.name,
        time = MessageEntity.Time(value("time")?.toLongOrNull() ?: TimeUtil.getCurrentTime()),
        acknowledgementKey = value("ackkey"),
        meta = value("meta"),
        infoMessage = info,
    )
}

/**
 * Nested JSON fields are parsed with the given gson. A type or status name matching no enum value
 * becomes null rather than failing. An entity without an id takes its server time as the id. The
 * time text follows the device's 12- or 24-hour setting.
 */
fun MessageEntity.toMessage(application: Application, gson: Gson, hasAdminAccessForChat: Boolean = false): Message = Message(
    id = messageId ?: time.serverTime.toString(),
    chatId = chatId,
    message = message,
    type = Message.MessageType.values().firstOrNull { it.name == type },
    sender = sender,
    displayName = displayName,
    serverTime = time.serverTime,
    // A message read from the server's JSON may have no client time: its server time stands in.
    clientTime = time.clientTime.takeIf { it != 0L } ?: time.serverTime,
    formattedClientTime = DateFormat.getTimeFormat(application).format(Date(time.clientTime.takeIf { it != 0L } ?: time.serverTime)),
    status = Message.d_2.values().firstOrNull { it.name == status },
    isRead = isRead,
    isBot = isBot,
    meta = JsonUtil.fromJson(gson, meta, Message.Meta::class.java),
    infoMessage = JsonUtil.fromJson(gson, infoMessage, Message.InfoMessage::class.java),
    attachment = JsonUtil.fromJson(gson, attachment, Message.Attachment::class.java),
    extras = JsonUtil.fromJson(gson, extras, Message.Extras::class.java),
    comment = comment,
    messageStringResourceId = messageStringResourceId,
)

/**
 * Nested objects go back to JSON and a null chat id becomes empty. A missing client time takes the
 * server time; for example, serverTime 5 with no clientTime stores Time(5, 5), and both missing
 * store 0 and 0.
 */
fun Message.toMessageEntity(gson: Gson): MessageEntity = MessageEntity(
    chatId = chatId.orEmpty(),
    messageId = id,
    sender = sender,
    displayName = displayName,
    message = message,
    type = type?.name,
    time = MessageEntity.Time(serverTime ?: 0, clientTime ?: serverTime ?: 0),
    isBot = isBot,
    status = status?.name,
    isRead = isRead,
    meta = meta?.let { gson.toJson(it) },
    infoMessage = infoMessage?.let { gson.toJson(it) },
    attachment = attachment?.let { gson.toJson(it) },
    extras = extras?.let { gson.toJson(it) },
    comment = comment,
    messageStringResourceId = messageStringResourceId,
)
