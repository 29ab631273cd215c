/*
 * Drives WmsConversationsEventsHandler with Hashtable events and checks the results in ChatStore,
 * in the chat objects, in notifications, in local broadcasts and in unread badge counts. Each test
 * seeds chats, calls one handler entry point, then polls with waitUntil, because the results
 * arrive from background threads via the main looper. setUp points the base URL at a stub
 * ChatServer and sets the current user id to "me", which is the sender of m4 in the first test.
 */
package app.chat.conversations

import app.testing.waitUntil
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.coroutines.CoroutineScopes
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import prefs.PrefsUtil
import stubs.server.ChatServer

@RunWith(RobolectricTestRunner::class)
class WmsConversationsEventsHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val handler = WmsConversationsEventsHandler.getInstance()
    private val server = ChatServer()
    /**
     * Holds every "receivelivechat" intent in the order it was sent.
     */
    private val broadcasts = mutableListOf<Intent>()
    /**
     * Uses a copy-on-write list so the test can read the counts while the listener appends to it.
     */
    private val badges = CopyOnWriteArrayList<Int>()
    /**
     * Re-reads the notifications on each access, so each assert sees those posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // Creates the init provider first, because PrefsUtil.getSharedPreferences() is null until
        // an application is known, and the !! on the next line would throw.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // commit writes synchronously, so the stub URL and the user id are in place before the
        // first event.
        PrefsUtil.getSharedPreferences()!!.edit().putString("base_url", server.url).putString("current_user_id", "me").commit()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }, IntentFilter("receivelivechat"))
        ZohoLiveChat.UnreadMessages.listener = { badges += it }
    }

    @After
    fun tearDown() = server.close()

    /**
     * The asserts read fields of the returned object, so they rely on ChatStore keeping and
     * updating this same instance.
     */
    private fun chat(chid: String, unread: Int = 0) = SalesIQChat(chid, rchatid = "r$chid", unreadCount = unread).also { ChatStore.saveChat(it) }

    private fun table(vararg pairs: Pair<String, Any?>) = Hashtable<String, Any?>().apply { pairs.forEach { (k, v) -> put(k, v) } }

    /**
     * Returns the "message" extras of all broadcasts so far, in order.
     */
    private fun actions() = broadcasts.map { it.getStringExtra("message") }

    @Test
    fun textMessageIsSavedCountedNotifiedAndRefreshed() {
        val chat = chat("t1", unread = 2)
        // chid "rt1" is t1's rchatid, yet the message is looked up under t1, so the event resolves
        // to its chat through that id.
        handler.onMessageTable(table("chid" to "rt1", "msgid" to "m1", "sender" to "op", "dname" to "Ann", "msg" to "hello", "time" to 1000L))
        waitUntil { ChatStore.message("t1", "m1") != null && "refreshchatlist" in actions() }
        // The 2 seeded unread messages plus this operator message give 3.
        assertEquals(3, chat.unreadCount)
        assertEquals("hello", chat.lastMessage?.message)
        assertEquals(1, notifications.size)
        // Apart from the list refresh, one text message sends exactly refreshchat and then
        // endchattimer.
        assertEquals(listOf("refreshchat", "endchattimer"), actions().filter { it != "refreshchatlist" })
        assertEquals(3, badges.last())

        handler.onMessageTable(table("chid" to "t1", "msgid" to "m2", "sender" to "op", "msg" to "again", "time" to 1000L))
        handler.onMessageTable(table("chid" to "t1", "msgid" to "m3", "sender" to "\$bot", "msg" to "bot", "time" to 1001L))
        handler.onMessageTable(table("chid" to "t1", "msgid" to "m4", "sender" to "me", "msg" to "mine", "time" to 1002L))
        waitUntil { ChatStore.message("t1", "m4") != null }
        // There is still one notification after three more messages: one from the operator, one
        // from the bot and one from the current user.
        assertEquals(1, notifications.size)
        // The count ends at 0 after m4, which is sent by the current user id "me".
        assertEquals(0, chat.unreadCount)

        // Marks t1 as the open chat; m5 must then add no notification, as checked below.
        PrefsUtil.getSharedPreferences()!!.edit().putString("current_chat_id", "t1").commit()
        handler.onMessageTable(table("chid" to "t1", "msgid" to "m5", "sender" to "op", "msg" to "open", "time" to 1003L))
        // Clearing here means the wait below needs a refreshchatlist sent after this point.
        broadcasts.clear()
        // No chat has this id, and the check below requires that nothing is stored under it.
        handler.onMessageTable(table("chid" to "nochat", "msgid" to "x", "sender" to "op", "msg" to "lost"))
        waitUntil { "refreshchatlist" in actions() && ChatStore.message("t1", "m5") != null }
        assertEquals(1, notifications.size)
        assertTrue(ChatStore.messages("nochat").isEmpty())
    }

    @Test
    fun infoMessagesUpdateTheChatRowByModule() {
        // Builds an info event whose msg is a nested table with mode "join" and an operator named
        // " Bob " with id op2.
        fun info(chid: String, module: String, vararg extra: Pair<String, Any?>) = table(
            "chid" to chid, "module" to module, "msgid" to "$module-1", "dname" to "Bob", "time" to 5000L,
            "msg" to table("mode" to "join", "opr" to table("name" to " Bob ", "id" to "op2", "imagekey" to "k2")), *extra,
        )
        val transfer = chat("i1", unread = 1)
        // Queued on the stub server; the wait below needs this message stored in ChatStore, so the
        // transfer must fetch it.
        server.addMessage("i1", JsonParser.parseString("""{"messageId":"later","message":"synced","time":{"serverTime":6000}}""").asJsonObject)
        handler.onMessageTableEvent(info("i1", "acctranschat", "attenderemail" to "bob@x"))
        waitUntil { ChatStore.message("i1", "later") != null && broadcasts.any { it.getBooleanExtra("show_connected_to_banner", false) } }
        // The transfer sets the attender name and email, adds one unread (1 to 2) and clears the
        // waiting timer to 0.
        assertEquals(listOf("Bob", "bob@x", 2, 0L), listOf(transfer.attenderName, transfer.attenderEmail, transfer.unreadCount, transfer.waitingTimerStartTime))

        val queue = chat("i2")
        // The queue position arrives as the string "4" and the response time as the int 30, and
        // both are read back as the longs 4 and 30.
        handler.onMessageTableEvent(info("i2", "forwardsupport", "current_position" to "4", "average_response_time" to 30))
        val join = chat("i3", unread = 5)
        handler.onMessageTableEvent(info("i3", "joinsupport"))
        val rep = chat("i4")
        handler.onMessageTableEvent(info("i4", "addsupportrep"))
        val missed = chat("i5")
        handler.onMessageTableEvent(info("i5", "missed"))
        val monitor = chat("i6", unread = 1)
        handler.onMessageTableEvent(info("i6", "updatechatparticipant").apply { put("msg", table("mode" to "chat_monitor_join")) })
        // The wait ends only once each of the five chats has had a broadcast carrying its chid.
        waitUntil { listOf("i2", "i3", "i4", "i5", "i6").all { chid -> broadcasts.any { it.getStringExtra("chid") == chid } } }
        assertEquals(listOf(4L, 30L), listOf(queue.queuePosition, queue.avgResponseTime))
        // joinsupport adds one unread (5 to 6) and sets the attender to name Bob with id op2.
        assertEquals(listOf(6, "Bob", "op2"), listOf(join.unreadCount, join.attenderName, join.attenderId))
        // addsupportrep adds one unread (0 to 1) but sets no attender.
        assertEquals(listOf(1, null), listOf(rep.unreadCount, rep.attenderName))
        // missed takes the event time 5000 as the chat's last-modified time.
        assertEquals(5000L, missed.lastModifiedTime)
        // A chat_monitor_join update adds one unread (1 to 2) and sets no attender.
        assertEquals(listOf(2, null), listOf(monitor.unreadCount, monitor.attenderName))

        chat("i7")
        handler.onMessageTableEvent(info("i7", "reopen"))
        // The reopen message is stored late: it is still absent after one second and appears only
        // afterwards.
        Thread.sleep(1000)
        assertNull(ChatStore.message("i7", "reopen-1"))
        waitUntil { ChatStore.message("i7", "reopen-1") != null }
        // A later operator message must not remove the delayed reopen message.
        handler.onMessageTable(table("chid" to "i7", "msgid" to "after", "sender" to "op", "msg" to "back", "time" to 7000L))
        waitUntil { ChatStore.message("i7", "after") != null }
        assertTrue(ChatStore.message("i7", "reopen-1") != null)
    }

    @Test
    fun messageReadResyncsTheMessageAndRefreshes() {
        chat("r1")
        // The update event names m%1 while the stub holds m_1; the wait passes once m_1 is stored
        // as read and a broadcast carrying r1 is sent.
        server.addMessage("r1", JsonParser.parseString("""{"messageId":"m_1","message":"read","isRead":true,"time":{"serverTime":10}}""").asJsonObject)
        handler.onMessageTableUpdate(table("msg" to table("chid" to "r1", "msguid" to "m%1")))
        waitUntil { ChatStore.message("r1", "m_1")?.isRead == true && broadcasts.any { it.getStringExtra("chid") == "r1" } }

        // For an unknown chat a broadcast with that chid is still sent, but nothing is stored.
        handler.onMessageTableUpdate(table("msg" to table("chid" to "unknown", "msguid" to "m%1")))
        waitUntil { broadcasts.any { it.getStringExtra("chid") == "unknown" } }
        assertTrue(ChatStore.messages("unknown").isEmpty())
    }

    @Test
    fun botMessagesShowAfterTheirTypingDelay() {
        val chat = chat("b1")
        // The meta string carries typingDelay 2; the message is stored at once but is not yet the
        // chat's last message.
        handler.onMessageTableWithChatId(table("msgid" to "first", "msg" to "hi", "time" to 1L, "meta" to """{"typingDelay":2}"""), "b1")
        waitUntil { ChatStore.message("b1", "first") != null }
        assertTrue(ChatStore.message("b1", "first")!!.isBot)
        assertNull(chat.lastMessage)
        Thread.sleep(300)
        handler.onMessageTableWithChatId(table("msgid" to "second", "msg" to "there", "time" to 2L), "b1")
        waitUntil { chat.lastMessage?.id == "first" }
        // second becomes the last message more than 2000 ms after first did.
        val start = System.currentTimeMillis()
        waitUntil { chat.lastMessage?.id == "second" }
        assertTrue(System.currentTimeMillis() - start > 2000)
    }

    @Test
    fun pickupWaitsForTheSyncLockAndBatchesResendWhenCancelled() {
        // Seeds status 5 and timer 9 so that the pickup's change to status 2 and timer 0 is
        // visible.
        val chat = chat("p1", unread = 0).apply { status = 5; waitingTimerStartTime = 9 }
        // Holding syncMutex holds back the pickup, so 300 ms later the status is still 5, and it
        // changes only after the unlock.
        runBlocking { CoroutineScopes.Mutexes.syncMutex.lock() }
        handler.onOptionalMessageTable(table("chid" to "p1", "attname" to "Cy", "attid" to "op3"))
        Thread.sleep(300)
        assertEquals(5, chat.status)
        CoroutineScopes.Mutexes.syncMutex.unlock()
        waitUntil { chat.status == 2 }
        assertEquals(listOf("Cy", "op3", 0L), listOf(chat.attenderName, chat.attenderId, chat.waitingTimerStartTime))

        val batch = chat("p2")
        // Sends two messages for p2 as one batch; the wait requires b to be stored as a bot
        // message.
        handler.sendBatch(listOf(table("chid" to "p2", "msgid" to "a", "msg" to "1", "time" to 1L), table("chid" to "p2", "msgid" to "b", "msg" to "2", "time" to 2L)), "p2")
        waitUntil { ChatStore.message("p2", "b")?.isBot == true }
        chat("p3")
        // After another batch for p3, p2's queuedBotMessageBatchId must reach 2 and b must no
        // longer be a bot message.
        handler.sendBatch(listOf(table("chid" to "p3", "msgid" to "c", "msg" to "3", "time" to 3L)), "p3")
        waitUntil { batch.queuedBotMessageBatchId == 2 && ChatStore.message("p2", "b")?.isBot == false }
    }
}
