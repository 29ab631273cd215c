/*
 * Applies a chat pickup event to the stored chat and then asks the conversations events handler to
 * broadcast a refresh for that chat. The companion also gives the current time in milliseconds.
 */
package helpers

import app.chat.conversations.WmsConversationsEventsHandler
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.utils.LiveChatUtil
import java.util.Hashtable

class TimeUtil private constructor() {
    /** An operator picked the chat up: it is open again, attended by that operator, and no longer waiting. */
    fun handleChatPickup(data: Hashtable<String, Any?>) {
        // Events whose chat id cannot be resolved are ignored.
        val chatId = LiveChatUtil.getChatid(data["chid"]?.toString()) ?: return
        ChatStore.updateChat(chatId) {
            status = 2
            // Attender fields change only when the event carries them; a missing key keeps the
            // stored value.
            data["attname"]?.let { attenderName = it.toString() }
            data["attid"]?.let { attenderId = it.toString() }
            waitingTimerStartTime = 0
            waitingTimerEndTime = 0
        }
        WmsConversationsEventsHandler.getInstance().showRefreshBroadcast(chatId)
    }

    companion object {
        private val instance = TimeUtil()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getCurrentTime() = System.currentTimeMillis()
    }
}
