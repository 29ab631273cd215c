/*
 * Runs the chat screen under Robolectric against a stub ChatServer and drives it mainly through
 * "receivelivechat" local broadcasts. It then checks the toolbar, the message rows, the banners,
 * the timers and the dialogs. setUp starts the SDK's init provider, points base_url at the stub
 * server and records unread-badge counts and every broadcast message. open() may first store the
 * chat, then starts ChatActivity for its chid and settles the looper. send() broadcasts one action
 * and waits for background work to post back. tearDown finishes the activity and closes the
 * server.
 */
package com.zoho.livechat.android.modules.messages.ui

import app.testing.waitUntil
import app.testing.idle
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.conversations.WmsConversationsEventsHandler
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.c_2
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import java.time.Duration
import java.util.Date
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import prefs.PrefsUtil
import state.ConversationState
import stubs.server.ChatServer

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ChatServer()
    /**
     * A concurrent list, so the unread listener can append from another thread while the test
     * reads it.
     */
    private val badges = CopyOnWriteArrayList<Int>()
    /**
     * Holds every "message" extra seen on receivelivechat, including broadcasts the screen sends
     * itself.
     */
    private val broadcasts = mutableListOf<String?>()
    private lateinit var activity: ChatActivity
    private var controller: ActivityController<ChatActivity>? = null
    /**
     * A getter, so each read finds the fragment currently in the container rather than a stale
     * one.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ChatFragment
    private val views get() = fragment.chatViewHolder

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // `commit` writes synchronously, so the activity started later already sees the stub
        // server's url and the user id.
        PrefsUtil.getSharedPreferences()!!.edit().putString("base_url", server.url).putString("current_user_id", "me").commit()
        ZohoLiveChat.UnreadMessages.listener = { badges += it }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.getStringExtra("message") }
        }, IntentFilter("receivelivechat"))
    }

    @After
    fun tearDown() {
        // Null-safe, because a test can end before open() ever ran.
        controller?.pause()?.stop()?.destroy()
        server.close()
    }

    /**
     * Pass stored = false to open a chat the store does not know.
     */
    private fun open(chat: SalesIQChat, stored: Boolean = true) {
        if (stored) ChatStore.saveChat(chat)
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chid", chat.chid)).setup()
        activity = controller!!.get()
        idle()
    }


    private fun send(message: String, vararg extras: Pair<String, Any>) {
        val intent = Intent("receivelivechat").putExtra("message", message)
        // Booleans stay booleans; every other value is sent as its string form.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        // Twenty rounds of idling the looper and sleeping 10 ms give background work about 200 ms
        // to post its results to the UI.
        repeat(20) { idle(); Thread.sleep(10) }
    }

    /**
     * A row whose view holder is not laid out gives "null", because `toString` on a null text
     * returns that string.
     */
    private fun rows() = (0 until fragment.chatAdapter!!.itemCount).map {
        views.messagesList.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.siq_msg_text)?.text.toString()
    }

    private fun stored(chid: String, id: String, text: String, time: Long) =
        ChatStore.saveMessage(MessageEntity(chid, id, sender = "op", message = text, type = "Text", time = MessageEntity.Time(time), status = "Sent"))

    @Test
    fun openingShowsTheChatNewestFirstAndClearsItsUnreadState() {
        val chat = SalesIQChat("c1", visitorid = "v1", unreadCount = 3).apply { departmentName = "Sales" }
        stored("c1", "m1", "first", 1)
        stored("c1", "m2", "second", 2)
        // Runs with the chat's id, an operator name and the newest message's text before the
        // screen opens.
        c_2.f(app, "c1", "ack", "Ann", "second", "3")
        open(chat)
        assertEquals("Sales", fragment.toolbar!!.title)
        // Rows come newest first: m2 (time 2) is above m1 (time 1).
        waitUntil { rows() == listOf("second", "first") }
        // The unread count of 3 drops to 0 once the chat is shown.
        assertEquals(0, chat.unreadCount)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(0, badges.last())
        badges.clear()
        activity.onBackPressed()
        // Leaving the screen reports a zero badge once more.
        waitUntil { badges == listOf(0) }
    }

    @Test
    fun refreshBroadcastsReloadTheChatAndUpdateItsViews() {
        val chat = SalesIQChat("c2", visitorid = "v2", rchatid = "r2")
        open(chat)
        // Hashtable refuses null values, so every key here is given one.
        WmsConversationsEventsHandler.getInstance().onMessageTable(Hashtable<String, Any?>().apply {
            put("chid", "c2"); put("msgid", "new"); put("sender", "op"); put("msg", "hello"); put("time", 5L)
        })
        waitUntil { rows() == listOf("hello") }

        // The timer starts now and lasts 30.
        send("chattimerstart", "chid" to "c2", "endtimerstart" to System.currentTimeMillis(), "endtimertime" to 30)
        assertEquals(View.VISIBLE, views.endChatTimerView.visibility)
        // An endchat refresh hides the running end-chat timer.
        send("refreshchat", "chid" to "c2", "endchat" to true)
        assertEquals(View.GONE, views.endChatTimerView.visibility)
        send("refreshchat", "chid" to "c2", "sentmail" to false)
        assertEquals(app.getString(R.string.livechat_mail_failed), ShadowToast.getTextOfLatestToast())

        // The waiting start time and the embed waiting time must be set before StartWaitingTimer,
        // because the queue view reads them.
        chat.waitingTimerStartTime = System.currentTimeMillis()
        PrefsUtil.getSharedPreferences()!!.edit().putInt("embed_waiting_time", 60).putInt("translate_consent_config", 2).commit()
        send("refreshchat", "chid" to "c2", "StartWaitingTimer" to true)
        assertEquals(View.VISIBLE, views.queueView.visibility)
        send("refreshchat", "chid" to "c2", "EndWaitingTimer" to true)
        assertEquals(View.GONE, views.queueView.visibility)
        send("refreshchat", "chid" to "c2", "show_connected_to_banner" to true, "attender_name" to "Bob")
        assertEquals("Connected to Bob", views.connectionBanner.text.toString())

        // A translated refresh asks for consent in a dialog. Accepting it sends the language to
        // the server.
        send("refreshchat", "chid" to "c2", "istranslated" to true, "lang" to "fr")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.received("translation_consent").size == 1 }
        assertEquals("fr", server.received("translation_consent")[0].get("lang").asString)

        ChatStore.saveChat(SalesIQChat("c3"))
        // offlinecase switches the screen to the chat named in the broadcast.
        send("refreshchat", "chid" to "c3", "offlinecase" to true)
        assertEquals("c3", fragment.currentChat!!.chid)
    }

    @Test
    fun screenActionsUpdateTitleTimersAndConnection() {
        val chat = SalesIQChat("c4", visitorid = "v4", rchatid = "r4").apply { departmentName = "Support" }
        open(chat)
        // Typing is matched against the chat's rchatid (r4), not its chid.
        send("ontyping", "chid" to "r4", "typing" to true)
        assertEquals(app.getString(R.string.livechat_typing), fragment.toolbar!!.subtitle)
        send("ontyping", "chid" to "other", "typing" to true)
        // Typing reported for another chat clears the subtitle.
        assertNull(fragment.toolbar!!.subtitle)
        chat.attenderName = "Cy"
        send("setTitle")
        // Once an attender name is set, it replaces the department name as the title.
        assertEquals("Cy", fragment.toolbar!!.title)

        broadcasts.clear()
        send("chattimerstart", "chid" to "c4", "endtimerstart" to System.currentTimeMillis(), "endtimertime" to 30)
        // chattimerstart stores the duration on the chat and broadcasts refreshchat in turn.
        assertEquals(30, chat.endChatTimerDuration)
        assertTrue("refreshchat" in broadcasts)
        send("endchattimer")
        assertEquals(View.GONE, views.endChatTimerView.visibility)
        send("onInvalidOperation")
        assertEquals(app.getString(R.string.livechat_invalid_operation), ShadowToast.getTextOfLatestToast())

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With the active network disconnected, a networkstatus broadcast shows the connection
        // banner.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        send("networkstatus")
        assertEquals(View.VISIBLE, views.connectionBanner.visibility)
        // Queued before reconnecting, so the message can only appear through the reload that
        // follows wmsconnect.
        server.addMessage("c4", JsonParser.parseString("""{"messageId":"s1","message":"from server","type":"Text","time":{"serverTime":37800000}}""").asJsonObject)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        send("wmsconnect")
        assertEquals(View.GONE, views.connectionBanner.visibility)
        waitUntil { rows() == listOf("from server") }
        // The expected label formats the same instant with the device's time format, so the check
        // holds in any time zone.
        assertEquals(DateFormat.getTimeFormat(app).format(Date(37_800_000)), views.messagesList.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.siq_message_timetextview).text.toString())

        chat.attenderName = "Dee"
        // refreshchatlist reads the chat again, so the new attender name reaches the title.
        send("refreshchatlist")
        assertEquals("Dee", fragment.toolbar!!.title)
        send("closeui")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun triggeredChatWaitsForItsBotThenLoadsIt() {
        open(SalesIQChat("c5", visitorid = "v5"))
        send("triggered_chat", "bot_id" to "b1", "has_to_wait" to true)
        // has_to_wait stores the bot id as the chat being waited for.
        assertEquals("b1", ConversationState.waitingChatDetails?.botId)
        // After 5 s with no other trigger, the wait is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(ConversationState.waitingChatDetails)

        send("triggered_chat", "bot_id" to "b1", "has_to_wait" to true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        send("triggered_chat", "bot_id" to "b2", "has_to_wait" to true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        // At 5 s after b1 but only 2.5 s after b2, the details still hold b2, so the later trigger
        // governs the wait.
        assertEquals("b2", ConversationState.waitingChatDetails?.botId)
        send("refreshchat", "chid" to "c5")
        // While a bot is awaited, a refresh leaves the message input disabled.
        assertTrue(!views.messageEditText.isEnabled)
        // The same bot triggering without has_to_wait ends the wait and restores the input at full
        // opacity.
        send("triggered_chat", "bot_id" to "b2")
        assertNull(ConversationState.waitingChatDetails)
        assertTrue(views.messageEditText.isEnabled)
        assertEquals(1f, views.inputContainer.alpha)
    }

    @Test
    fun deletedConversationShowsUnavailableDialogThatClosesTheScreen() {
        // The chat is not in the store, so the deletion check finds no conversation.
        open(SalesIQChat("gone"), stored = false)
        send("validate_conversation_for_deletion")
        // The dialog shows up asynchronously, so the test waits for it before clicking.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
