/*
 * Binds a text chat message bubble. The constructor styles the message text and time once. bind,
 * after the base class bind, sizes the bubble, applies sent or received styling, shows the
 * delivery status only on outgoing messages and pads the status row by layout direction. If the
 * formatted text is not null, it may be replaced by a string resource and is rendered through
 * MessageTextFormatter. In that case, outgoing content moderation messages get an extra icon and a
 * narrower bubble, and the long-press listener and time are set in the same branch. getStatusIcon
 * exposes the status view outside bind.
 */
package app.chat.viewholders

import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessageTextFormatter
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.MobilistenUtil
import app.chat.listeners.OnFormListener
import prefs.PrefsUtil
import utils.TextFormatUtil

class MessageViewHolder(view: View, isOutgoing: Boolean, private val listener: OnFormListener?) :
    BaseViewHolder(view, isOutgoing) {
    private val messageLayout: MobilistenFlexboxLayout = view.findViewById(R.id.siq_message_layout)
    private val textLayout: ConstraintLayout = view.findViewById(R.id.siq_msg_text_layout)
    private val messageText: TextView = view.findViewById(R.id.siq_msg_text)
    private val generatedIcon: ImageView = view.findViewById(R.id.siq_generated_indication_icon)
    private var statusIcon: ImageView = view.findViewById(R.id.siq_message_status_icon)
    private val timeText: TextView = itemView.findViewById(R.id.siq_message_timetextview)
    private val statusLayout: ConstraintLayout = itemView.findViewById(R.id.siq_message_status_layout)

    init {
        setTextStyle(messageText)
        timeText.typeface = PrefsUtil.appTypeface()
    }

    override fun bind(chat: SalesIQChat?, message: Message) {
        super.bind(chat, message)

        // Both widths are the base maximum less 28dp; with a maximum of 800 px at density 2 that
        // is 800 - 56 = 744 px.
        messageLayout.maxWidth = getMaxWidth() - PrefsUtil.dpToPx(28f)
        messageText.maxWidth = getMaxWidth() - PrefsUtil.dpToPx(28f)
        messageText.visibility = View.VISIBLE

        // Hidden on every bind because only the moderation branch below turns it back on, so a
        // recycled holder does not keep it.
        generatedIcon.visibility = View.GONE

        var msg = TextFormatUtil.formatText(message.message)
        if (outgoing) {
            // The resource-only setTextAppearance needs API 23; older devices use the overload
            // that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(R.style.sentMessage)
            } else {
                messageText.setTextAppearance(messageText.context, R.style.sentMessage)
            }
            timeText.setTextColor(ColorUtils.getColor(timeText.context, R.attr.sentTimeColor))
            // The status icon and its read state appear only on the visitor's own messages.
            statusIcon.visibility = View.VISIBLE
            updateStatus(statusIcon, message.status, message.isRead == true)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(R.style.receivedMessage)
            } else {
                messageText.setTextAppearance(messageText.context, R.style.receivedMessage)
            }
            timeText.setTextColor(ColorUtils.getColor(timeText.context, R.attr.receivedTimeColor))
            statusIcon.visibility = View.GONE
        }
        // The 12dp gap goes on the right in right-to-left layouts and on the left otherwise.
        if (MobilistenUtil.isRtl()) {
            statusLayout.setPadding(0, 0, PrefsUtil.dpToPx(12f), 0)
        } else {
            statusLayout.setPadding(PrefsUtil.dpToPx(12f), 0, 0, 0)
        }
        messageText.typeface = PrefsUtil.appTypeface()
        // When formatText returns null, the text, long-press listener and time are not touched in
        // this bind.
        if (msg != null) {
            // A message carrying a string resource id shows that localized string instead of its
            // formatted text.
            message.messageStringResourceId?.let {
                val updated = itemView.resources.getString(it)
                if (updated != null) msg = updated
            }
            MessageTextFormatter.setText(messageText, msg, outgoing)

            val metaType: Message.Meta.MetaType? = message.meta?.metaType
            if (outgoing && (metaType == Message.Meta.MetaType.ContentModerationWaring || metaType == Message.Meta.MetaType.ContentModerationClose || metaType == Message.Meta.MetaType.ContentModerationBlock)) {
                generatedIcon.visibility = View.VISIBLE
                val iconWidth = PrefsUtil.dpToPx(24f)
                // The 24dp is taken off the already reduced width: 744 px less 48 px at density 2
                // gives 696 px, and the text is capped to the same value.
                messageLayout.maxWidth -= iconWidth
                messageText.maxWidth = messageLayout.maxWidth
                messageText.setPadding(PrefsUtil.dpToPx(6f), messageLayout.paddingTop, messageLayout.paddingRight, messageLayout.paddingBottom)
                statusLayout.setPadding(PrefsUtil.dpToPx(12f), 0, 0, 0)
                messageText.setTextColor(
                    ColorUtils.getColor(
                        messageText.context,
                        android.R.attr.textColorSecondary
                    )
                )
                generatedIcon.setColorFilter(
                    ColorUtils.getColor(generatedIcon.context, R.attr.generatedIcon),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            messageText.setOnLongClickListener {
                listener?.onMessageLongClick(message)
                // Returning true marks the long press as consumed, even when no listener is set.
                true
            }

            timeText.text = message.formattedClientTime
        }
    }

    fun getStatusIcon(): ImageView {
        return statusIcon
    }
}
