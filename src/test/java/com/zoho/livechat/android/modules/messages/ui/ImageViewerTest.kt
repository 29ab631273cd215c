/*
 * Stores three image messages on disk at different ages, plus one text message whose display card
 * image comes from a stub server. It opens the image viewer from the chat, pages through it and
 * checks the toolbar's sender and date. It also exercises share, save, tap-to-toggle and back. The
 * viewer orders images by message time and opens on the tapped one. A second opening from the card
 * message shows that the card's remote image joins the pager after the stored images.
 */
package com.zoho.livechat.android.modules.messages.ui

import app.testing.idle
import app.testing.waitUntil
import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatFileUtils
import mappers.toMessage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import serialization.GsonUtil
import stubs.server.ChatServer
import utils.DateUtil

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes a real 6×4 PNG and saves an Image message whose extras point at that file, so the
     * viewer can load it from local storage.
     */
    private fun image(id: String, sender: String, time: Long) {
        val file = ChatFileUtils.getFileFromDisk("$id.png")
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        ChatStore.saveMessage(MessageEntity("v1", id, displayName = sender, type = "Image", time = MessageEntity.Time(time), status = "Sent",
            attachment = """{"fileName":"$id.png","size":${file.length()}}""", extras = """{"localFilePath":"${file.absolutePath}","localFileSize":${file.length()}}"""))
    }

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
    }

    @Test
    fun viewerPagesSharesSavesTogglesAndGoesBack() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        val now = System.currentTimeMillis()
        // The three ages, 400 days, one day and none, give three different date formats in the
        // subtitle.
        image("old", "Ann", now - 400L * 24 * 3600 * 1000)
        image("yesterday", "Bob", now - 24L * 3600 * 1000)
        image("today", "Cy", now)
        val server = ChatServer()
        val card = server.addFile("card.png", ByteArrayOutputStream().also { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        // Sixty seconds after the newest image, so the card sorts last in the pager.
        ChatStore.saveMessage(MessageEntity("v1", "card", displayName = "Dee", message = "Pick", type = "Text", time = MessageEntity.Time(now + 60000), meta = """{"displayCard":{"image":"$card"}}"""))
        ChatStore.saveChat(SalesIQChat("v1", visitorid = "vis"))
        val activity = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chid", "v1")).setup().get()
        val chat = activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ChatFragment
        val gson = GsonUtil.getGson()
        // Opens the viewer on the middle image, the way tapping it in the chat would.
        chat.formListener.onImageClick(ChatStore.message("v1", "yesterday")!!.toMessage(app, gson))
        idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)
        val pager = activity.findViewById<ImagePager>(R.id.siq_imagepager)
        // The chat's bottom bar is hidden while the viewer covers the screen.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.siq_bottom_bar).visibility)
        // Index 1: the images are ordered old, yesterday, today by time.
        assertEquals(1, pager.currentItem)
        assertEquals("Bob", toolbar.title)
        assertEquals("Yesterday, " + DateUtil.formatTime(now - 24L * 3600 * 1000), toolbar.subtitle)
        pager.currentItem = 2
        assertEquals("Today, " + DateUtil.formatTime(now), toolbar.subtitle)
        pager.currentItem = 0
        assertEquals("Ann", toolbar.title)
        val old = now - 400L * 24 * 3600 * 1000
        // Dates older than yesterday use the "MMM dd, yy" pattern in the default locale, followed
        // by the time.
        assertEquals(SimpleDateFormat("MMM dd, yy", Locale.getDefault()).format(old) + ", " + DateUtil.formatTime(old), toolbar.subtitle)

        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Shares the image on the current page, index 0, which is old.png.
        toolbar.menu.performIdentifierAction(R.id.share, 0)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)).toString().endsWith("old.png"))
        toolbar.menu.performIdentifierAction(R.id.save, 0)
        // Saving inserts one row into the external images collection, named after the file.
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("old.png", saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        // API 23 to 28 with the permission granted: no dialog, so leaving still restores the bottom bar.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 for this one save and restored right after, so the rest of the
        // test runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        toolbar.menu.performIdentifierAction(R.id.save, 0)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        // The second save inserts a second row.
        assertEquals(2, shadowOf(app.contentResolver).insertStatements.size)

        // Each tap on the pager flips the toolbar between invisible and visible.
        tap(pager)
        assertEquals(View.INVISIBLE, toolbar.visibility)
        tap(pager)
        assertEquals(View.VISIBLE, toolbar.visibility)
        activity.onBackPressed()
        idle()
        // Back leaves the viewer and puts the chat fragment back into the container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) is ChatFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.siq_bottom_bar).visibility)

        chat.formListener.onImageClick(ChatStore.message("v1", "card")!!.toMessage(app, gson))
        idle()
        val cardPager = activity.findViewById<ImagePager>(R.id.siq_imagepager)
        // Index 3: the card's image follows the three stored images.
        assertEquals(3, cardPager.currentItem)
        // Waits until the 30-pixel-wide image has been downloaded and bound. The image view is
        // found by its tag, the image's url.
        waitUntil { (cardPager.findViewWithTag<ImageView>(card)?.drawable as? RoundedBitmapDrawable)?.bitmap?.width == 30 }
        // Paging away and back runs the page-change path again before the toolbar is read.
        cardPager.currentItem = 2
        cardPager.currentItem = 3
        val cardToolbar = activity.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)
        assertEquals("Dee", cardToolbar.title)
        assertEquals("Today, " + DateUtil.formatTime(now + 60000), cardToolbar.subtitle)
        cardToolbar.menu.performIdentifierAction(R.id.share, 0)
        // Sharing the card's image starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        server.close()
    }
}
