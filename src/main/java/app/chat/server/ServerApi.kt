/*
 * Builds conversation URLs from the stored base URL and runs blocking requests through one shared
 * OkHttp client.
 */
package app.chat.server

import com.zoho.livechat.android.utils.LiveChatUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** Calls to the chat server; a failed call answers null. */
object ServerApi {
    val client = OkHttpClient()

    fun conversationUrl(chatId: String?) = "${DomainUtil.getBaseUrl()}/visitor/v2/${LiveChatUtil.getScreenName()}/conversations/$chatId"

    fun get(url: String): String? = call { Request.Builder().url(url).build() }

    fun post(url: String, body: RequestBody): String? = call { Request.Builder().url(url).post(body).build() }

    /**
     * execute() blocks, so callers stay off the main thread. The body is read as text only on a
     * 2xx reply, and use closes the response either way.
     */
    private fun call(request: () -> Request): String? = runCatching {
        client.newCall(request()).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }.onFailure { LiveChatUtil.log(it) }.getOrNull()
}
