package com.zoho.livechat.android.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RatingBar
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import app.chat.server.ServerApi
import app.coroutines.CoroutineScopes
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ProviderContract
import prefs.PrefsUtil

object LiveChatUtil {
    /** The stored chat's id for a chat id or a server (r_chat_id) id; null when no chat matches. */
    @JvmStatic
    fun getChatid(chid: String?): String? =
        chid?.let { ChatStore.chat(it)?.chid ?: ChatStore.chats().firstOrNull { chat -> chat.rchatid == it }?.chid }

    @JvmStatic
    fun getChat(chatId: String?): SalesIQChat? = ChatStore.chat(chatId)

    @JvmStatic
    fun getChatFromConvID(convId: String?): SalesIQChat? = convId?.let { ChatStore.chats().firstOrNull { chat -> chat.convID == it } }

    /** Remembers the chat the chat screen shows (PrefsUtil.getOpenedChatId reads it). */
    @JvmStatic
    fun setCurrentChatID(chid: String?) {
        PrefsUtil.getSharedPreferences()?.edit { putString("current_chat_id", chid) }
    }

    @JvmStatic
    fun isFormContextStarted(): Boolean = setting { getBoolean("form_context_started", false) } ?: false

    /** Seconds a visitor waits for an operator before the chat is missed. */
    @JvmStatic
    fun getEmbedWaitingTime(): Int = setting { getInt("embed_waiting_time", 0) } ?: 0

    @JvmStatic
    fun getGoogleTranslateConsentPolicyUrl(): String = setting { getString("translate_consent_policy_url", null) }.orEmpty()

    /** 2 when the visitor must answer the translation consent. */
    @JvmStatic
    fun getGoogleTranslateConsentConfig(): Int = setting { getInt("translate_consent_config", 0) } ?: 0

    private fun <T> setting(read: SharedPreferences.() -> T): T? = PrefsUtil.getSharedPreferences()?.read()

    @JvmStatic
    fun hideKeyboard(view: View?) {
        (view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The suggestions (a JSON array of {"type", "value"}) are all departments. */
    @JvmStatic
    fun hasOnlyDepartmentsSuggestions(suggestions: String?): Boolean = runCatching {
        val list = JsonParser.parseString(suggestions).asJsonArray
        list.size() > 0 && list.all { it.asJsonObject.get("type")?.asString == "department" }
    }.getOrDefault(false)

    /** Asks the visitor to rate the chat; submitting sends the rating to the chat server. */
    @JvmStatic
    fun showFeedbackDialog(context: Context?, chat: SalesIQChat?, rating: Int) {
        context ?: return
        val bar = RatingBar(context).apply { numStars = 5; stepSize = 1f; this.rating = rating.toFloat() }
        AlertDialog.Builder(context).setTitle(R.string.livechat_feedback_title).setView(bar)
            .setPositiveButton(R.string.livechat_feedback_submit) { _, _ ->
                val body = JsonObject().apply { addProperty("rating", bar.rating.toInt()) }.toString().toRequestBody("application/json".toMediaType())
                CoroutineScopes.ioScope.launch { ServerApi.post("${ServerApi.conversationUrl(chat?.chid)}/feedback", body) }
            }.show()
    }

    @JvmStatic
    fun log(throwable: Throwable) {
        Log.e("LiveChat", throwable.message, throwable)
    }

    @JvmStatic
    fun log(message: String?) {
        Log.d("LiveChat", message.toString())
    }

    @JvmStatic
    fun canShowInAppNotification(): Boolean = PrefsUtil.getSharedPreferences()?.getBoolean("in_app_notification", true) ?: false

    /** Whether a push-notification row exists for the chat at that server time. */
    @JvmStatic
    fun isNotificationShown(chatId: String, serverTime: Long): Boolean =
        MobilistenInitProvider.application()?.contentResolver?.query(
            ProviderContract.PushNotifications.CONTENT_URI, null, "chid = ? AND time = ?", arrayOf(chatId, serverTime.toString()), null,
        )?.use { it.count > 0 } ?: false

    /** Hands the unread count to the host app's listener. */
    @JvmStatic
    fun updateBadgeListener(count: Int) {
        ZohoLiveChat.UnreadMessages.listener?.invoke(count)
    }

    @JvmStatic
    fun getScreenName(): String = PrefsUtil.getSharedPreferences()?.getString("screen_name", null) ?: "mobile"

    /** The size in bytes, given as text, in readable units. */
    @JvmStatic
    fun getDisplayFileSize(context: Context, size: String): String = Formatter.formatShortFileSize(context, size.toLongOrNull() ?: 0)

    @JvmStatic
    fun changeDrawableColor(context: Context, @DrawableRes id: Int, @ColorInt color: Int): Drawable =
        ContextCompat.getDrawable(context, id)!!.mutate().apply { setColorFilter(color, PorterDuff.Mode.SRC_ATOP) }

    @JvmStatic
    fun getLong(value: String?): Long = value?.toLongOrNull() ?: 0

    @JvmStatic
    fun unescapeHtml(text: String?): String? = text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }

    /** Opens the URL in the app that views it. */
    @JvmStatic
    fun openUrl(url: String) {
        val app = MobilistenInitProvider.application() ?: return
        try {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            log(e)
        }
    }
}
