/*
 * Holds the shown chat's messages for the chat screen. refreshChat chooses the chat id, either
 * given directly or found through the conversation id. publish then reads that chat's messages
 * from ChatStore, maps each to Message and puts the list in the messages flow, and the init
 * collector repeats this on every ChatStore change. loadMessages syncs from the server and then
 * emits on syncedMessages, while addMessage and updateUnreadCount write straight to ChatStore.
 * Until refreshChat sets a chat id, publish does nothing and the flow stays null.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.chat.server.ServerApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.p_2
import imageviewer.MessageFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mappers.toMessage
import mappers.toMessageEntity
import messages.MessageRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import prefs.PrefsUtil
import serialization.GsonUtil
import storage.ResourceStore

/** The shown chat's messages from the local store, kept current as the store changes. */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    enum class ChatLoadType { Initial, Reconnection }

    class SyncedMessageData(val chid: String)

    private val gson = GsonUtil.getGson()
    private var chid: String? = null
    /**
     * Null means nothing has been published yet, which is different from a chat with no messages.
     */
    private val messages = MutableStateFlow<MutableList<Message>?>(null)
    /**
     * With no replay, emissions made while nobody collects are dropped; the 8 extra slots let emit
     * return without suspending while up to 8 values wait for slow collectors.
     */
    val syncedMessages = MutableSharedFlow<SyncedMessageData>(extraBufferCapacity = 8)
    val progress: StateFlow<List<MessageProgress>> = p_2.b().progress

    init {
        // Republishes after each store change for as long as the view model lives; the collection
        // is cancelled with viewModelScope.
        viewModelScope.launch { ChatStore.changes.collect { publish() } }
    }

    fun getMessages(): StateFlow<MutableList<Message>?> = messages

    fun messagesFlow(): StateFlow<MutableList<Message>?> = messages

    fun refreshChat(convId: String?, chid: String?) {
        // An explicit chid wins; otherwise the chat whose convID matches is used, and if neither
        // exists chid becomes null, so later publishes leave the list unchanged.
        this.chid = chid ?: LiveChatUtil.getChatFromConvID(convId)?.chid
        publish()
    }

    private fun publish() {
        // Copies the field into a local so the null check also covers the next line.
        val chid = chid ?: return
        // StateFlow drops a value that equals the current one, so republishing a list with equal
        // messages does not notify collectors again.
        messages.value = ChatStore.messages(chid).map { it.toMessage(getApplication(), gson) }.toMutableList()
    }

    /** Stores the chat's messages from the chat server, then tells the collectors. */
    fun loadMessages(
        convId: String?, visitorId: String?, chid: String, rchatId: String?, fromTime: Long?, limit: Int?,
        isStatus7: Boolean, force: Boolean, loadType: ChatLoadType,
    ) {
        viewModelScope.launch {
            // Syncs from fromTime, or from 0 when none is given; the emit runs only after
            // syncMessages returns, so an exception from it means no emission.
            MessageRepository().syncMessages(chid, fromTime ?: 0, true)
            syncedMessages.emit(SyncedMessageData(chid))
        }
    }

    /**
     * Changes only the chat's unreadCount through ChatStore.updateChat.
     */
    fun updateUnreadCount(chid: String, count: Int) = ChatStore.updateChat(chid) { unreadCount = count }

    fun addMessage(message: Message) = ChatStore.saveMessage(message.toMessageEntity(gson))

    fun sendMessage(
        convId: String?, chid: String, visitorId: String, text: String?, type: Message.MessageType, messageId: String,
        attachment: Message.Attachment?, extras: Message.Extras?, file: File? = null, isLargeFile: Boolean = false,
    ) = MessageFactory.sendMessage(
        viewModelScope, chid, messageId, text.orEmpty(), ResourceStore.getInstance(getApplication()).getCurrentUserId(), "", type, attachment, extras, file,
    )

    fun sendLogs(visitorId: String, convId: String?, chid: String, logs: ArrayList<String>) {
        // Produces {"visitorId": ..., "logs": [...]}, with each log line as one array element,
        // sent as application/json.
        val body = JsonObject().apply {
            addProperty("visitorId", visitorId)
            add("logs", JsonArray().apply { logs.forEach { add(it) } })
        }.toString().toRequestBody("application/json".toMediaType())
        // Posted on the IO dispatcher to the conversation URL plus "/logs"; the response is not
        // read.
        viewModelScope.launch(Dispatchers.IO) { ServerApi.post("${ServerApi.conversationUrl(chid)}/logs", body) }
    }

    /** The "skip_feedback" setting. */
    fun shouldSkipFeedback(): Boolean = PrefsUtil.getSharedPreferences()?.getBoolean("skip_feedback", false) ?: false
}
