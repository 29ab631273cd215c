/*
 * Static entry points for the host app: the application and front activity as the init provider
 * tracks them, and an unread count summed over every stored chat.
 */
package com.zoho.livechat.android

import android.app.Activity
import android.app.Application
import android.content.Context
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.provider.MobilistenInitProvider

object ZohoLiveChat {
    /** The host application and its activity in front, as MobilistenInitProvider keeps them. */
    class ApplicationManager(val application: Application) {
        /**
         * A getter, so each read asks the provider afresh rather than keeping one activity.
         */
        val currentActivity: Activity? get() = MobilistenInitProvider.currentActivity()

        fun getContext(): Context = application
    }

    /**
     * Null until the provider has an application; each call builds a new manager.
     */
    @JvmStatic
    fun getApplicationManager(): ApplicationManager? = MobilistenInitProvider.application()?.let { ApplicationManager(it) }

    object UnreadMessages {
        /** The host app's unread listener. */
        @JvmStatic
        var listener: ((Int) -> Unit)? = null

        @JvmStatic
        fun getCount(): Int = ChatStore.chats().sumOf { it.unreadCount }
    }
}
