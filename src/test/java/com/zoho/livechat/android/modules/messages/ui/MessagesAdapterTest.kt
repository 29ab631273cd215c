/*
 * Binds messages into MessagesAdapter inside a real RecyclerView in an empty activity. It then
 * checks the views of each row kind and records the form and send listener calls in `calls`. Text
 * rows are checked for entity decoding, colours, status icons and link taps. File rows download
 * through the stub ChatServer, and a held download exposes progress payloads. Display cards load a
 * remote image and offer phrase buttons depending on chat status. Load-more rows and message kinds
 * without a row type are covered as well.
 */
package com.zoho.livechat.android.modules.messages.ui

import app.testing.waitUntil
import app.testing.idle
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.listeners.OnFormListener
import app.chat.listeners.OnSendListener
import app.chat.viewholders.EmptyViewHolder
import app.chat.viewholders.MessageViewHolder
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.customviews.CircularProgressView
import com.zoho.livechat.android.utils.ChatFileUtils
import com.zoho.livechat.android.utils.p_2
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import mappers.toMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
class MessagesAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ChatServer()
    /**
     * Every listener call is appended here in order, so tests can check both what fired and in
     * which sequence.
     */
    private val calls = mutableListOf<Any?>()
    private val adapter = MessagesAdapter(object : OnFormListener {
        override fun onImageClick(message: Message) { calls += "image" to message.id }
        override fun onFileOpen(file: File) { calls += file }
        override fun onLoadMore(message: Message) { calls += "more" to message.id }
        override fun onMessageLongClick(message: Message) { calls += "long" to message.id }
    }, object : OnSendListener {
        override fun onSendMessage(message: String, type: MessageType, value: String, extra: Any?) { calls.add(listOf(message, type, value, extra)) }
    })
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        PrefsUtil.getSharedPreferences()!!.edit().putString("base_url", server.url).putString("current_user_id", "me").commit()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // With no item animator, a change binds at once, and idle() is enough before views are
        // read.
        list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); itemAnimator = null; adapter = this@MessagesAdapterTest.adapter }
        activity.setContentView(list)
        adapter.setChat(SalesIQChat("c1", visitorid = "v1"))
    }

    @After
    fun tearDown() = server.close()

    private fun show(messages: List<Message>) {
        adapter.setMessages(messages)
        idle()
    }

    /**
     * Fails on `!!` when the position is not laid out, rather than returning a missing view.
     */
    private fun <T : View> view(position: Int, id: Int): T = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)

    @Test
    fun textRowShowsFormattedTextTimeStylesAndOpensLinks() {
        show(listOf(
            Message("t1", "c1", "Tom &amp; Jerry: https://example.com/a", MessageType.Text, sender = "op", formattedClientTime = "10:00", status = Message.d_2.Sent),
            Message("t2", "c1", "mine", MessageType.Text, sender = "me", formattedClientTime = "10:01", status = Message.d_2.Sent, isRead = true),
            Message("t3", "c1", "flagged", MessageType.Text, sender = "me", meta = Message.Meta(metaType = Message.Meta.MetaType.ContentModerationWaring)),
        ))
        val text = view<TextView>(0, R.id.siq_msg_text)
        // The HTML entity `&amp;` is shown as a plain ampersand.
        assertEquals("Tom & Jerry: https://example.com/a", text.text.toString())
        assertEquals("10:00", view<TextView>(0, R.id.siq_message_timetextview).text)
        // Operator text is #212121 and the visitor's own text is #0D47A1.
        assertEquals(listOf(Color.parseColor("#212121"), Color.parseColor("#0D47A1")), (0..1).map { view<TextView>(it, R.id.siq_msg_text).currentTextColor })
        // Only the visitor's own messages show their status.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), (0..2).map { view<View>(it, R.id.siq_message_status_icon).visibility })
        // t2 is read, so its status icon is the read drawable.
        assertEquals(R.drawable.siq_status_read, shadowOf(view<ImageView>(1, R.id.siq_message_status_icon).drawable).createdFromResId)
        // Only the moderation meta shows the generated-content indicator.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { view<View>(it, R.id.siq_generated_indication_icon).visibility })

        text.performLongClick()
        assertEquals("long" to "t1", calls.single())
        // Finds the point inside the link: the x position of "example" plus the left padding, and
        // the middle of its line plus the top padding.
        val offset = text.text.indexOf("example")
        val line = text.layout.getLineForOffset(offset)
        val x = text.layout.getPrimaryHorizontal(offset) + text.totalPaddingLeft
        val y = (text.layout.getLineTop(line) + text.layout.getLineBottom(line)) / 2f + text.totalPaddingTop
        // A down/up pair at that point triggers the link instead of the row's long-click handler.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { text.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun fileRowDownloadsFromTheServerThenOpensAndShowsTransferStates() {
        // 100,000 bytes with a repeating pattern, so a corrupted download would not compare equal.
        val bytes = ByteArray(100_000) { it.toByte() }
        val url = server.addFile("report.pdf", bytes)
        // f1 is the operator's sent file, f2 the visitor's upload with a comment, and f3 the
        // visitor's failed file.
        listOf(Triple("f1", "report.pdf", "Sent"), Triple("f2", "notes", "Uploading"), Triple("f3", "x.doc", "Failure")).forEach { (id, name, status) ->
            ChatStore.saveMessage(MessageEntity("c1", id, sender = if (id == "f1") "op" else "me", type = "File", status = status, comment = "see this".takeIf { id == "f2" },
                attachment = """{"fileName":"$name","size":${bytes.size},"url":"$url"}"""))
        }
        // A lambda, so each call reads the store again and picks up state written by the download.
        val stored = { ChatStore.messages("c1").map { it.toMessage(app, Gson()) } }
        show(stored())
        // The first row shows the file name, the short size for 100,000 bytes and the extension.
        assertEquals(listOf("report.pdf", Formatter.formatShortFileSize(app, 100_000), "pdf"), listOf(R.id.l0, R.id.n0, R.id.h0).map { view<TextView>(0, it).text.toString() })
        // "notes" has no extension, and its row shows "F0" in that slot.
        assertEquals("F0", view<TextView>(1, R.id.h0).text)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), listOf(R.id.p0, R.id.i0, R.id.f0, R.id.k0).map { view<View>(0, it).visibility })
        assertEquals(listOf(View.GONE, View.VISIBLE, "see this"), listOf(view<View>(1, R.id.p0).visibility, view<View>(1, R.id.i0).visibility, view<TextView>(1, R.id.e0).text.toString()))
        // The uploading row shows its progress view.
        assertTrue(view<CircularProgressView>(1, R.id.m0).run { visibility == View.VISIBLE && h() })
        // The status shows on the visitor's own files only: the operator's, then mine with and without comment.
        assertEquals(listOf(null, R.drawable.siq_status_pending, R.drawable.siq_status_failed),
            listOf(0 to R.id.o0, 1 to R.id.e5, 2 to R.id.o0).map { (row, id) -> view<ImageView>(row, id).drawable?.let { shadowOf(it).createdFromResId } })
        assertEquals(View.GONE, view<View>(2, R.id.m0).visibility)
        assertEquals(R.drawable.l3, shadowOf(view<ImageView>(2, R.id.d0).drawable).createdFromResId)

        // The latch holds the server's download response, so progress can be seen before the
        // download completes.
        server.holdDownloads = CountDownLatch(1)
        view<View>(0, R.id.d5).performClick()
        idle()
        assertTrue(view<CircularProgressView>(0, R.id.m0).run { visibility == View.VISIBLE && h() })
        // Waits until the progress list read through p_2.b() holds an entry at 50 or more.
        waitUntil { p_2.b().progress.value.any { it.progress >= 50 } }
        (p_2.b().progress.value + MessageProgress("f2", 40)).forEach {
            adapter.notifyItemChanged(adapter.indexOfMessage(it.messageId), listOf(MessagesAdapter.PayloadType.Progress, it.messageId, it.progress))
        }
        idle()
        // The payload values reach the rows unchanged: 50 for f1 and 40 for f2.
        assertEquals(listOf(50, 40), (0..1).map { view<CircularProgressView>(it, R.id.m0).progress })
        assertFalse(view<CircularProgressView>(0, R.id.m0).h())
        // Releases the held response so the download can finish.
        server.holdDownloads!!.countDown()
        waitUntil { !p_2.b().c("f1") }
        // Rebinding from the store shows f1 as downloaded.
        show(stored())
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.f0, R.id.k0).map { view<View>(0, it).visibility })
        assertFalse(view<View>(0, R.id.m0).isShown)
        view<View>(0, R.id.d5).performClick()
        // The opened file holds exactly the served bytes.
        assertTrue((calls.single() as File).readBytes().contentEquals(bytes))
        // The file lies under a path that the app's FileProvider authority can share.
        assertTrue(FileProvider.getUriForFile(app, ChatFileUtils.AUTHORITY, calls.single() as File).path!!.endsWith("report.pdf"))
    }

    @Test
    fun displayCardLoadsItsImageAndOffersPhrasesWhileTheChatIsOpen() {
        // Built with ImageIO on the JVM, so the served bytes are a plain 30×20 PNG.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val card = Message.Meta.DisplayCard(server.addFile("card.png", png), listOf(Message.Meta.DisplayCard.Phrase("Yes"), Message.Meta.DisplayCard.Phrase("No")))
        show(listOf(Message("d1", "c1", "Pick one", MessageType.Text, sender = "op", meta = Message.Meta(displayCard = card))))
        // The card image counts as loaded only once a bitmap 30 pixels wide is bound.
        waitUntil { (view<ImageView>(0, R.id.F1).drawable as? RoundedBitmapDrawable)?.bitmap?.width == 30 }
        val phrases = view<ViewGroup>(0, R.id.t7)
        assertEquals(2, phrases.childCount)
        // Tapping the second phrase sends "No" as a dropdown widget input.
        phrases.getChildAt(1).findViewById<View>(R.id.g9).performClick()
        view<View>(0, R.id.F1).performClick()
        // The send comes first, then the image tap.
        assertEquals(listOf(listOf("No", MessageType.WidgetInputDropdown, "No", null), "image" to "d1"), calls)
        // The same card is rebound under five chat statuses. Phrases show for 2, 5 and 6 and are
        // hidden for 3 and 7.
        val shown = listOf(2, 5, 6, 3, 7).map { status ->
            adapter.setChat(SalesIQChat("c1", status = status))
            idle()
            view<View>(0, R.id.t7).visibility
        }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), shown)
    }

    @Test
    fun loadMoreShowsTheSpinnerOnTapAndTheTextOnTheNextBind() {
        show(listOf(Message("lm", "c1", null, MessageType.LoadMore)))
        val text = view<View>(0, R.id.text_load_more)
        text.performClick()
        // The tap hides the text, and the loader gets a tint colour that is not transparent.
        assertEquals(View.INVISIBLE, text.visibility)
        assertNotEquals(Color.TRANSPARENT, view<ProgressBar>(0, R.id.loader).indeterminateTintList!!.defaultColor)
        assertEquals("more" to "lm", calls.single())
        // A rebind with no payload shows the text again, even though no new data came in.
        adapter.notifyItemChanged(0)
        idle()
        assertEquals(View.VISIBLE, text.visibility)
    }

    @Test
    fun aMessageKindWithoutRowGetsTheEmptyRow() {
        show(listOf(Message("i1", "c1", "joined", MessageType.Info), Message("t1", "c1", "hi", MessageType.Text)))
        // An Info message gets the empty row, while the text after it still binds normally.
        assertTrue(list.findViewHolderForAdapterPosition(0) is EmptyViewHolder)
        assertTrue(list.findViewHolderForAdapterPosition(1) is MessageViewHolder)
    }
}
