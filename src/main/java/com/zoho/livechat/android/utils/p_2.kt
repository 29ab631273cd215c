/*
 * Downloads a message's file over HTTP on the IO coroutine scope and publishes each message's
 * percent progress in a state flow. A download starts through a(). It claims the message id under
 * a lock by publishing a 0% entry, then streams the response body into the file named by fileName.
 * On success it writes that file's path and size into the stored message's extras. On failure it
 * deletes the file and logs the error. Either way it removes the entry, and c() checks that entry
 * to refuse a second download of the same message.
 */
package com.zoho.livechat.android.utils

import android.app.Application
import app.chat.server.ServerApi
import app.coroutines.CoroutineScopes
import com.google.gson.Gson
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request
import utils.JsonUtil

/** Downloads of message files into the app's files: their progress, and the local copy recorded in the message's extras. */
class p_2 private constructor() {
    /**
     * Holds one entry per message being downloaded, and having an entry is what marks a download
     * as running. Each change replaces the list rather than editing it.
     */
    private val downloads = MutableStateFlow<List<MessageProgress>>(emptyList())
    val progress: StateFlow<List<MessageProgress>> get() = downloads

    /** Starts downloading the message's file unless it is already downloading. */
    fun a(chatId: String?, messageId: String, url: String, fileName: String, size: Long) {
        // Without an application nothing starts and nothing is published.
        val app = MobilistenInitProvider.application() ?: return
        // The check and the 0% entry share one lock, so two calls for the same message cannot both
        // pass c() before either publishes.
        synchronized(this) {
            if (c(messageId)) return
            publish(messageId, 0)
        }
        CoroutineScopes.ioScope.launch {
            val file = ChatFileUtils.getFileFromDisk(fileName)
            runCatching {
                ServerApi.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    check(response.isSuccessful) { "download failed: ${response.code}" }
                    val body = response.body!!
                    // A positive size from the caller is used as is; otherwise the body's content
                    // length is used. When that length is unknown (-1), no progress beyond 0 is
                    // ever published.
                    val total = if (size > 0) size else body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer).takeIf { it >= 0 } ?: break
                                output.write(buffer, 0, read)
                                done += read
                                // The percent is computed in Long before narrowing. For example,
                                // 524288 bytes done of 2097152 gives 524288*100/2097152 = 25. The
                                // cap holds it at 100 if more bytes arrive than the expected size.
                                if (total > 0) publish(messageId, (done * 100 / total).toInt().coerceAtMost(100))
                            }
                        }
                    }
                }
                // The record is written only after both streams have closed, so file.length() here
                // is the full written size.
                saveLocalCopy(app, chatId, messageId, file)
            }.onFailure {
                // A failed attempt leaves no file behind, whether it is partial or empty.
                file.delete()
                LiveChatUtil.log(it)
            }
            // Runs after success and failure alike, which frees the message id for a later a()
            // call.
            downloads.update { list -> list.filter { it.messageId != messageId } }
        }
    }

    fun c(messageId: String): Boolean = downloads.value.any { it.messageId == messageId }

    private fun publish(messageId: String, progress: Int) =
        downloads.update { list -> list.filter { it.messageId != messageId } + MessageProgress(messageId, progress) }

    private fun saveLocalCopy(app: Application, chatId: String?, messageId: String, file: File) = synchronized(ChatStore) {
        // Nothing is recorded when the store has no such message.
        val entity = ChatStore.message(chatId, messageId) ?: return
        val gson = Gson()
        // Existing extras are kept and only the two local file fields are replaced. When JsonUtil
        // gives null, an empty Extras is used.
        val extras = JsonUtil.fromJson(gson, entity.extras, Message.Extras::class.java) ?: Message.Extras()
        ChatStore.saveMessage(entity.copy(extras = gson.toJson(extras.copy(localFilePath = file.absolutePath, localFileSize = file.length()))))
    }

    companion object {
        private val instance = p_2()

        @JvmStatic
        fun b(): p_2 = instance
    }
}
