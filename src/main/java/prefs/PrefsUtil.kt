package prefs

import android.content.SharedPreferences
import com.zoho.livechat.android.provider.MobilistenInitProvider
import storage.ResourceStore

object PrefsUtil {
    /** The library's settings, kept by storage.ResourceStore; null before the application is known. */
    @JvmStatic
    fun getSharedPreferences(): SharedPreferences? = MobilistenInitProvider.application()?.let { ResourceStore.getInstance(it).preferences }

    /** The chat that the chat screen shows, as LiveChatUtil.setCurrentChatID stored it. */
    @JvmStatic
    fun getOpenedChatId(): String? = getSharedPreferences()?.getString("current_chat_id", null)
}
