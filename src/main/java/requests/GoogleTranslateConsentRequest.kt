/*
 * Builds a JSON body holding the language and the answer, then posts it to this visitor's
 * translation_consent path.
 */
package requests

import app.chat.server.DomainUtil
import app.chat.server.ServerApi
import app.coroutines.CoroutineScopes
import com.google.gson.JsonObject
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The visitor's answer to translating the chat, sent to the chat server. */
class GoogleTranslateConsentRequest(private val visitorId: String?, private val lang: String?, private val accepted: Boolean) {
    fun submit() {
        val body = JsonObject().apply {
            addProperty("lang", lang)
            addProperty("accepted", accepted)
        }.toString().toRequestBody("application/json".toMediaType())
        // The post runs on the IO scope, so submit returns at once and the caller never sees the
        // reply or a failure.
        CoroutineScopes.ioScope.launch {
            ServerApi.post("${DomainUtil.getBaseUrl()}/visitor/v2/${LiveChatUtil.getScreenName()}/visitors/$visitorId/translation_consent", body)
        }
    }
}
