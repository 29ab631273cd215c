/*
 * Start program for the chat library (not a test): runs in the Robolectric host, starts the chat
 * server stand-in with a chat's messages, opens ChatActivity for that chat as an app would, and
 * prints what the screen shows. Run: see README.
 */
package stubs.server

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PrefsUtil

@RunWith(RobolectricTestRunner::class)
class ChatHost {
    @Test
    fun openChat() = ChatServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        PrefsUtil.getSharedPreferences()!!.edit().putString("base_url", server.url).putString("current_user_id", "visitor-1").commit()
        ChatStore.saveChat(SalesIQChat("chat-1", visitorid = "visitor-1").apply { departmentName = "Support" })
        listOf("visitor-1" to "Hello, my order has not arrived.", "operator-1" to "Sorry to hear that, let me check.", "operator-1" to "It ships today.")
            .forEachIndexed { i, (sender, text) ->
                server.addMessage("chat-1", JsonParser.parseString("""{"messageId":"m$i","sender":"$sender","message":"$text","type":"Text","status":"Sent","time":{"serverTime":${now - (3 - i) * 60_000}}}""").asJsonObject)
            }
        val activity = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chid", "chat-1")).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_messages)
        val end = System.currentTimeMillis() + 10000
        while (list.adapter!!.itemCount < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("Title: " + activity.findViewById<Toolbar>(R.id.siq_chat_toolbar).title)
        for (position in list.adapter!!.itemCount - 1 downTo 0) {
            val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: continue
            println("Row: " + row.findViewById<TextView>(R.id.siq_msg_text)?.text + "  " + row.findViewById<TextView>(R.id.siq_message_timetextview)?.text)
        }
    }
}
