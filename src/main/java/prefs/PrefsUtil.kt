package prefs

import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import com.zoho.livechat.android.provider.MobilistenInitProvider
import storage.ResourceStore

object PrefsUtil {
    /** The library's settings, kept by storage.ResourceStore; null before the application is known. */
    @JvmStatic
    fun getSharedPreferences(): SharedPreferences? = MobilistenInitProvider.application()?.let { ResourceStore.getInstance(it).preferences }

    /** The chat that the chat screen shows, as LiveChatUtil.setCurrentChatID stored it. */
    @JvmStatic
    fun getOpenedChatId(): String? = getSharedPreferences()?.getString("current_chat_id", null)

    @JvmStatic
    fun getRegularTypeface(): Typeface? = Typeface.create("sans-serif", Typeface.NORMAL)

    @JvmStatic
    fun getTitleTypeface(): Typeface? = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    @JvmStatic
    fun appTypeface(): Typeface? = getRegularTypeface()

    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
