package app.messages

import android.app.Application
import prefs.PrefsUtil

class MessagesRepository private constructor(private val application: Application) {
    /** Whether the visitor may see a chat's admin-only details (the "admin_access" setting). */
    fun hasAdminAccessForChat(): Boolean = PrefsUtil.getSharedPreferences()?.getBoolean("admin_access", false) ?: false

    companion object {
        @Volatile private var instance: MessagesRepository? = null

        fun getInstance(application: Application): MessagesRepository =
            instance ?: synchronized(this) { instance ?: MessagesRepository(application).also { instance = it } }
    }
}
