/*
 * Feeds the chat's message rows to a RecyclerView. setMessages and setChat replace the data and
 * redraw every row. getItemViewType packs a row kind and an own-message flag into one int, and
 * onCreateViewHolder unpacks it to choose a layout and a side. onBindViewHolder hands the chat and
 * the message to the holder, while progress payloads update only file rows, with no full bind.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.listeners.OnFormListener
import app.chat.listeners.OnSendListener
import app.chat.viewholders.BaseViewHolder
import app.chat.viewholders.DisplayCardViewHolder
import app.chat.viewholders.EmptyViewHolder
import app.chat.viewholders.FileAttachmentViewHolder
import app.chat.viewholders.LoadMoreViewHolder
import app.chat.viewholders.MessageViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import storage.ResourceStore

/** The chat's rows: one row kind per message kind, each on the visitor's or the other side. */
class MessagesAdapter(private val formListener: OnFormListener?, private val sendListener: OnSendListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class PayloadType { Progress }

    private var chat: SalesIQChat? = null
    private var messages: List<Message> = emptyList()

    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
        notifyDataSetChanged()
    }

    fun setMessages(messages: List<Message>) {
        // Keeps its own copy, so changes to the caller's list do not show until the next
        // setMessages.
        this.messages = messages.toList()
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when no message has that id.
     */
    fun indexOfMessage(messageId: String): Int = messages.indexOfFirst { it.id == messageId }

    override fun getItemCount() = messages.size

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        // The first match wins: LoadMore before a display card, and a card before an attachment,
        // so a card message that also has an attachment shows as a card.
        val kind = when {
            message.type == Message.MessageType.LoadMore -> LOAD_MORE
            message.meta?.displayCard != null -> CARD
            message.attachment != null -> FILE
            message.type == Message.MessageType.Text || message.type == Message.MessageType.WidgetInputDropdown -> TEXT
            else -> EMPTY
        }
        val userId = MobilistenInitProvider.application()?.let { ResourceStore.getInstance(it).getCurrentUserId() }
        // For example, a file sent by the current user gives 1 * 2 + 1 = 3, so onCreateViewHolder
        // reads FILE from 3 / 2 and outgoing from 3 % 2. A null sender, or no application, counts
        // as incoming.
        return kind * 2 + if (message.sender != null && message.sender == userId) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Odd view types are the current user's own messages.
        val outgoing = viewType % 2 == 1
        fun inflate(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return when (viewType / 2) {
            TEXT -> MessageViewHolder(inflate(R.layout.siq_item_message), outgoing, formListener)
            FILE -> FileAttachmentViewHolder(inflate(R.layout.siq_item_file), outgoing, formListener)
            CARD -> DisplayCardViewHolder(inflate(R.layout.siq_item_display_card), outgoing, sendListener, formListener)
            // LoadMore rows take no side, so view types 6 and 7 both create this holder.
            LOAD_MORE -> LoadMoreViewHolder(inflate(R.layout.siq_item_load_more), formListener)
            else -> EmptyViewHolder(View(parent.context))
        }
    }

    /**
     * Only these two holder types are bound; any other holder stays as created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BaseViewHolder -> holder.bind(chat, messages[position])
            is LoadMoreViewHolder -> holder.bind(messages[position])
        }
    }

    /** A progress payload (PayloadType.Progress, message id, percent) moves a file row's ring without a full bind. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // A payload counts only if it is a List whose first element is PayloadType.Progress;
        // element 1 must be the message id String and element 2 the percent Int, or the casts
        // below throw.
        val progress = payloads.filterIsInstance<List<*>>().filter { it.firstOrNull() == PayloadType.Progress }
        // Any other holder, or no progress payload (an empty payload list included), gets the full
        // bind instead.
        if (holder !is FileAttachmentViewHolder || progress.isEmpty()) return onBindViewHolder(holder, position)
        // Payloads are applied in order, so for one message the last percent is the one left on
        // screen.
        progress.forEach { holder.updateUploadProgress(it[1] as String, it[2] as Int) }
    }

    private companion object {
        /**
         * Row kinds, each of which takes two view types; EMPTY gives 8 and 9.
         */
        const val TEXT = 0
        const val FILE = 1
        const val CARD = 2
        const val LOAD_MORE = 3
        const val EMPTY = 4
    }
}
