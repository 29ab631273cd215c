package com.zoho.livechat.android.utils

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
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
