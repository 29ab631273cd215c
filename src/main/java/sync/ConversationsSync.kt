/*
 * Sends a local "receivelivechat" broadcast with message "refreshchatlist", and returns silently
 * while no application is available.
 */
package sync

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.provider.MobilistenInitProvider

object ConversationsSync {
    /** Tells the chat screens that the conversation list changed. */
    fun refresh() {
        val application = MobilistenInitProvider.application() ?: return
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("receivelivechat").putExtra("message", "refreshchatlist"))
    }
}
