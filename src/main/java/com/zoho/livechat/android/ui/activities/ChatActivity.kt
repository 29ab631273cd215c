package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import base.BaseFragment
import imageviewer.ImageViewerFragment
import knowledgebase.articles.ArticlesFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.ChatFragment

/** Hosts the library's screens: the chat for the "chid" or "conversation_id" of its intent, or the articles with "articles" = true. */
class ChatActivity : AppCompatActivity() {
    private val shown get() = supportFragmentManager.findFragmentById(R.id.siq_fragment_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.siq_fragment_container, (if (intent.getBooleanExtra("articles", false)) ArticlesFragment() else ChatFragment()).apply { arguments = intent.extras })
                .commitNow()
        }
    }

    fun setBottomBarVisibility(visibility: Int) {
        findViewById<View>(R.id.siq_bottom_bar).visibility = visibility
    }

    /** Shows the image viewer on the message's image; back returns to the chat. */
    fun openImageViewer(message: Message) {
        val arguments = bundleOf(
            "chat_id" to message.chatId, "message_id" to message.id, "display_name" to (message.displayName ?: message.sender),
            "file_name" to message.attachment?.fileName, "time" to (message.serverTime ?: 0L),
        )
        supportFragmentManager.beginTransaction().replace(R.id.siq_fragment_container, ImageViewerFragment().apply { this.arguments = arguments })
            .addToBackStack(null).commit()
    }

    override fun onBackPressed() {
        if ((shown as? BaseFragment)?.onBackPressed() != true) super.onBackPressed()
    }

    /** The chat screen starts its choosers and the camera on this activity; their results go back to it. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (shown as? ChatFragment)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (shown as? ChatFragment)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
