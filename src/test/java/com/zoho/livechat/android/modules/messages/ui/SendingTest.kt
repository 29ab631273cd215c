/*
 * Robolectric tests that drive the chat fragment inside ChatActivity through each way of sending:
 * typed text, a picked file, a camera photo, MessageFactory, and the rating, log, transfer and
 * screenshot prompts. Each test saves a SalesIQChat to ChatStore and opens the activity on its
 * chid through open, then clicks the fragment's views and uses waitUntil for results that arrive
 * asynchronously. Checks read stored messages through sent, bound list rows, toasts, dialogs and
 * the requests ChatServer received. setUp points the preferences at this test's server before any
 * activity starts.
 */
package com.zoho.livechat.android.modules.messages.ui

import app.testing.waitUntil
import app.testing.idle
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.widget.ListView
import android.widget.TextView
import app.chat.viewholders.MessageViewHolder
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ProviderContract
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatFileUtils
import com.zoho.livechat.android.utils.ChatStateStore
import errors.ChatTransferError
import imageviewer.MessageFactory
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import prefs.PrefsUtil
import stubs.server.ChatServer

@RunWith(RobolectricTestRunner::class)
class SendingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ChatServer()
    private lateinit var controller: ActivityController<ChatActivity>
    private val activity get() = controller.get()
    /**
     * Both getters read controller each time they run, so they follow the activity that open built
     * last; the cast fails with ClassCastException if the container holds another fragment.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ChatFragment

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // FileProvider keeps each authority's root per process; each test has its own files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // commit writes synchronously, so the base url and the user id "me" are stored before open
        // builds the activity.
        PrefsUtil.getSharedPreferences()!!.edit().putString("base_url", server.url).putString("current_user_id", "me").commit()
    }

    /**
     * controller is lateinit, so each test must call open before it ends; otherwise tearDown
     * throws UninitializedPropertyAccessException before the server is closed.
     */
    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.close()
    }

    private fun open(chat: SalesIQChat) {
        ChatStore.saveChat(chat)
        // The chat is saved first so it is already in ChatStore when ChatActivity starts with that
        // chid as its extra; setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chid", chat.chid)).setup()
        idle()
    }


    /**
     * Keeps only messages whose status equals the name of Sent, so messages in any other status,
     * such as Failure, are left out.
     */
    private fun sent(chid: String) = ChatStore.messages(chid).filter { it.status == Message.d_2.Sent.name }

    /**
     * Sets the file's length without writing content, since only its size is checked:
     * file("report.pdf", 1200) leaves a 1,200-byte file at the path ChatFileUtils gives for that
     * name.
     */
    private fun file(name: String, size: Long) = ChatFileUtils.getFileFromDisk(name).also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }

    private fun lastDialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun sendButtonSendsTheTypedTextAndSyncsTheConversation() {
        // The draft "hi" is set so the test can check that sending clears it to an empty string.
        val chat = SalesIQChat("s1", visitorid = "v1", rchatid = "r1").apply { draft = "hi" }
        open(chat)
        fragment.chatViewHolder.messageEditText.setText("hi there")
        fragment.chatViewHolder.sendButton.performClick()
        waitUntil { sent("s1").any { it.message == "hi there" } }
        // The stored message alone is not enough: the row at position 0 may not be bound yet, so
        // the test also waits for a MessageViewHolder there.
        waitUntil { fragment.chatViewHolder.messagesList.findViewHolderForAdapterPosition(0) is MessageViewHolder }
        val row = fragment.chatViewHolder.messagesList.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("hi there", row.findViewById<TextView>(R.id.siq_msg_text).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.siq_message_timetextview).text.isNotEmpty())
        assertEquals("", fragment.chatViewHolder.messageEditText.text.toString())
        assertEquals("", chat.draft)
        assertEquals(1, app.contentResolver.query(ProviderContract.ConversationSyncer.CONTENT_URI, null, "chid = ?", arrayOf("s1"), null)!!.use { it.count })

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // The send above cleared the edit text, so this click with empty text must show no toast
        // even though the network is down.
        fragment.chatViewHolder.sendButton.performClick()
        idle()
        assertNull(ShadowToast.getLatestToast())
        fragment.chatViewHolder.messageEditText.setText("offline")
        fragment.chatViewHolder.sendButton.performClick()
        idle()
        // With text typed and no network, a no-network toast shows and the typed text stays in the
        // field.
        assertEquals(app.getString(R.string.livechat_no_network), ShadowToast.getTextOfLatestToast())
        assertEquals("offline", fragment.chatViewHolder.messageEditText.text.toString())

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // A department suggestion named Sales plus a matching departmentName on the chat: after
        // sending "Billing" the toolbar subtitle must read connecting to Sales, and the message
        // must be stored.
        PrefsUtil.getSharedPreferences()!!.edit().putString("suggestions", """[{"type":"department","value":"Sales"}]""").commit()
        chat.departmentName = "Sales"
        fragment.chatViewHolder.messageEditText.setText("Billing")
        fragment.chatViewHolder.sendButton.performClick()
        waitUntil { fragment.toolbar!!.subtitle == app.getString(R.string.livechat_connecting_to, "Sales") }
        assertTrue(ChatStore.messages("s1").any { it.message == "Billing" })
    }

    @Test
    fun attachSendsAPickedFileOrRefusesItsSize() {
        open(SalesIQChat("s2", visitorid = "v2", rchatid = "r2"))
        fragment.chatViewHolder.attachButton.performClick()
        // The attach button starts a chooser for a result with request code 0; receiveResult below
        // answers that same intent.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(0, chooser.requestCode)

        val picked = file("report.pdf", 1200)
        // The picked file is handed back as a FileProvider content uri, as a file picker would
        // return it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, ChatFileUtils.AUTHORITY, picked)))
        waitUntil { sent("s2").isNotEmpty() }
        assertTrue(sent("s2").single().attachment!!.contains("\"size\":1200"))
        waitUntil { fragment.chatViewHolder.messagesList.findViewHolderForAdapterPosition(0) is app.chat.viewholders.FileAttachmentViewHolder }

        // An empty file and a 50,000,000-byte file are both refused with the same size dialog.
        for (size in listOf(0L, 50_000_000L)) {
            fragment.chatViewHolder.attachButton.performClick()
            val next = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, ChatFileUtils.AUTHORITY, file("big$size.bin", size))))
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(app.getString(R.string.fileSizeLimitExceeded), lastDialogMessage())
            // Dismissing matters: otherwise the next pass would find the old dialog still showing
            // and its wait would end at once.
            ShadowDialog.getLatestDialog().dismiss()
        }
    }

    @Test
    fun cameraPhotoIsSentWithItsDimensionsUnlessTooLargeOrTheChatIsClosed() {
        val chat = SalesIQChat("s3", visitorid = "v3", rchatid = "r3")
        open(chat)
        fragment.chatViewHolder.cameraButton.performClick()
        waitUntil { shadowOf(activity).lastRequestedPermission?.requestCode == 302 }
        val asked = shadowOf(activity).lastRequestedPermission
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false) // the system has answered it
        // A denial and an empty answer, as when the request is cancelled, must not ask again: the
        // latest request stays the same object.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            activity.onRequestPermissionsResult(302, arrayOf(Manifest.permission.CAMERA), answer)
            idle()
            assertTrue(asked === shadowOf(activity).lastRequestedPermission)
        }
        // Up to API 22 the permission is granted at install: the button opens the camera at once.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 22 only around the click and restored at once, so later code sees the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        fragment.chatViewHolder.cameraButton.performClick()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult?.intent?.action)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // capture starts the camera, writes the photo itself into the file named by the last path
        // segment of ChatStateStore.cameraImageUri, then answers RESULT_OK with no data, so that
        // file is all the fragment can read.
        fun capture(start: () -> Unit = { fragment.chatViewHolder.cameraButton.performClick() }, write: (File) -> Unit) {
            start()
            waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val camera = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            write(ChatFileUtils.getFileFromDisk(ChatStateStore.cameraImageUri.lastPathSegment))
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        }
        // A grant answer (0 is PERMISSION_GRANTED) opens the camera; the 40 by 30 PNG must be sent
        // with width 40 and height 30.
        capture({ activity.onRequestPermissionsResult(302, arrayOf(Manifest.permission.CAMERA), intArrayOf(0)) }) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        waitUntil { sent("s3").isNotEmpty() }
        assertTrue(sent("s3").single().attachment!!.contains("\"dimensions\":{\"width\":40,\"height\":30}"))

        capture { RandomAccessFile(it, "rw").use { f -> f.setLength(50_000_000) } }
        // An oversized photo gives a size toast, not the dialog used for picked files, and the
        // file stays on disk.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.fileSizeLimitExceeded) }
        assertEquals(1, ChatFileUtils.getFileFromDisk("").listFiles()!!.count { it.length() >= 50_000_000 })

        // With status 7 the photo is not sent: a shareFileQues message appears, and only the first
        // photo counts as a sent attachment.
        chat.status = 7
        capture { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        waitUntil { ChatStore.messages("s3").any { it.messageStringResourceId == R.string.shareFileQues } }
        assertEquals(1, sent("s3").count { it.attachment != null })
    }

    @Test
    fun messageFactorySendsThroughTheSamePathAndShowsTheSizeAlert() {
        open(SalesIQChat("s4", visitorid = "v4", rchatid = "r4"))
        // sendMessage returns a job in the given scope; waiting for it to complete makes the
        // stored status final before it is read.
        val job = MessageFactory.sendMessage(fragment.lifecycleScope, "s4", "77", "from factory", "me", "", Message.MessageType.Text, null, null, null)
        waitUntil { job.isCompleted }
        assertEquals("from factory", sent("s4").single().message)
        server.close()
        // With the server closed the second send fails; runBlocking joins it, so message 78 is
        // stored with status Failure.
        runBlocking { MessageFactory.sendMessage(this, "s4", "78", "refused", "me", "", Message.MessageType.Text, null, null, null).join() }
        assertEquals(Message.d_2.Failure.name, ChatStore.message("s4", "78")!!.status)

        fragment.lifecycleScope.launch { MessageFactory.showShareImageSizeLimitExceeded() }
        idle()
        assertEquals(app.getString(R.string.upload_size_limit_exceeded), lastDialogMessage())
    }

    @Test
    fun promptsAskForRatingLogsTransferAndScreenshot() {
        open(SalesIQChat("s5", visitorid = "v5", rchatid = "r5"))
        val rated = Message("m", "s5", "rate", attachment = Message.Attachment(rating = 4))
        // ratingIconClickHandler is a suspend call, run here in runBlocking; its dialog's positive
        // button must send one feedback request carrying rating 4.
        runBlocking { fragment.ratingIconClickHandler(rated) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.received("feedback").size == 1 }
        assertEquals(4, server.received("feedback")[0].get("rating").asInt)
        PrefsUtil.getSharedPreferences()!!.edit().putBoolean("skip_feedback", true).commit()
        // With skip_feedback true the handler shows no dialog: the latest dialog is still the one
        // kept here.
        val shown = ShadowDialog.getLatestDialog()
        runBlocking { fragment.ratingIconClickHandler(rated) }
        assertTrue(shown === ShadowDialog.getLatestDialog())

        fragment.requestLogDialog(arrayListOf("app.log", "net.log"))
        // The log dialog lets no item be chosen; confirming sends both names in one logs request.
        assertEquals(ListView.CHOICE_MODE_NONE, (ShadowDialog.getLatestDialog() as AlertDialog).listView.choiceMode)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.received("logs").size == 1 }
        assertEquals(2, server.received("logs")[0].getAsJsonArray("logs").size())

        fragment.chatTransferToastCoroutine(ChatTransferError.NO_ONLINE_USER_IN_DEPARTMENT.code)
        assertEquals(app.getString(R.string.chat_transfer_no_online_users), ShadowToast.getTextOfLatestToast())
        // A known transfer error code gets its own toast; an unknown code such as 99 gets the
        // generic failure toast.
        fragment.chatTransferToastCoroutine(99)
        assertEquals(app.getString(R.string.chat_transfer_failed), ShadowToast.getTextOfLatestToast())

        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, ChatFileUtils.getFileFromDisk("screenshot.png").outputStream())
        // Sending this local broadcast after writing screenshot.png must bring up the
        // shareFileQues dialog; confirming it must send an attachment of type image/png.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("receivelivechat").putExtra("message", "checkandshareScreenshot"))
        waitUntil { lastDialogMessage() == app.getString(R.string.shareFileQues) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { sent("s5").any { it.attachment?.contains("image/png") == true } }
        assertFalse(sent("s5").isEmpty())
    }
}
