package app.chat.server

import prefs.PrefsUtil

object DomainUtil {
    /** The chat server's address, from the "base_url" setting. */
    @JvmStatic
    fun getBaseUrl(): String = PrefsUtil.getSharedPreferences()?.getString("base_url", null).orEmpty()
}
