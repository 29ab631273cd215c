/*
 * Subclasses call bind to place the bubble and use the helpers for text style, width cap, bubble
 * colour and status icon. handleAttachmentClick opens a local copy or starts a download, reporting
 * through onUpdate.
 */
package app.chat.viewholders

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.listeners.OnFormListener
import app.chat.listeners.OnSendListener
import app.chat.server.DomainUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatFileUtils
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.i0_2
import com.zoho.livechat.android.utils.p_2
import java.io.File
import java.net.URLEncoder
import prefs.PrefsUtil

/** Base of the chat rows: the side of the bubble, its colour, text style and status icon. */
abstract class BaseViewHolder(itemView: View, @JvmField protected val outgoing: Boolean) : RecyclerView.ViewHolder(itemView) {
    protected var sendListener: OnSendListener? = null

    /** Outgoing bubbles sit at the end of the row, others at the start. */
    open fun bind(chat: SalesIQChat?, message: Message) {
        (itemView as? LinearLayout)?.gravity = if (outgoing) Gravity.END else Gravity.START
    }

    fun setTextStyle(textView: TextView) {
        // The typeface is set after the style, so it overrides any font the style carries.
        TextViewCompat.setTextAppearance(textView, if (outgoing) R.style.sentMessage else R.style.receivedMessage)
        textView.typeface = PrefsUtil.appTypeface()
    }

    /**
     * Three quarters of the screen width in pixels, truncated: 1080 gives 810, and 1081 gives 810
     * too.
     */
    fun getMaxWidth(): Int = itemView.resources.displayMetrics.widthPixels * 3 / 4

    fun setBubbleColor(view: View, @AttrRes attr: Int) {
        // The attribute is resolved through the view's own context, so the colour follows that
        // view's theme.
        view.background = i0_2.d(GradientDrawable.RECTANGLE, ColorUtils.getColor(view.context, attr), PrefsUtil.dpToPx(12), 0, 0)
    }

    /**
     * Only Sent can show read, and only when isRead is true. Sending, Uploading and a null status
     * all show pending.
     */
    open fun updateStatus(icon: ImageView, status: Message.d_2?, isRead: Boolean?) {
        icon.setImageResource(
            when (status) {
                Message.d_2.Failure -> R.drawable.siq_status_failed
                Message.d_2.Sent -> if (isRead == true) R.drawable.siq_status_read else R.drawable.siq_status_sent
                else -> R.drawable.siq_status_pending
            }
        )
    }

    /** The file's action button: opens a complete local copy, or starts the download of a sent file and asks for a rebind. */
    fun handleAttachmentClick(chat: SalesIQChat?, message: Message?, actionIcon: ImageView, listener: OnFormListener?, onUpdate: (Boolean, Message) -> Unit) {
        val attachment = message?.attachment ?: return
        val file = message.extras?.localFilePath?.let(::File)
        // The local copy counts only if it exists and its recorded size has reached the
        // attachment's. For example, 400 of 1000 bytes goes on to the download branch.
        if (file != null && file.exists() && message.extras.localFileSize >= attachment.size) {
            listener?.onFileOpen(file)
        } else if (message.status == Message.d_2.Sent && !p_2.b().c(message.id)) {
            val url = DomainUtil.getBaseUrl() + "/visitor/v2/${LiveChatUtil.getScreenName()}/conversations/${chat?.visitorid}/download" +
                "?url=${attachment.url}&file_size=${attachment.size}&file_name=${URLEncoder.encode(attachment.fileName.orEmpty(), "UTF-8")}"
            p_2.b().a(message.chatId, message.id, url, ChatFileUtils.getFileName(attachment.fileName, LiveChatUtil.getLong(message.id)), attachment.size)
            actionIcon.setImageResource(R.drawable.W2)
            // onUpdate is called only here, always with true. Opening a file does not call it.
            onUpdate(true, message)
        }
    }
}
