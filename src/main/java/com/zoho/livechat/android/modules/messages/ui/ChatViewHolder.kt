/*
 * Looks up the chat screen's views once from the inflated root and keeps them as fields, so the
 * screen's code can use them without repeated lookups.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R

/** The chat screen's views. */
class ChatViewHolder(view: View) {
    /**
     * Every lookup runs in the constructor, and the fields are non-null, so a layout missing any
     * of these ids makes construction throw.
     */
    val messagesList: RecyclerView = view.findViewById(R.id.siq_chat_messages)
    val connectionBanner: TextView = view.findViewById(R.id.siq_connection_banner)
    val queueView: TextView = view.findViewById(R.id.siq_queue_view)
    val endChatTimerView: TextView = view.findViewById(R.id.siq_end_chat_timer)
    val inputContainer: View = view.findViewById(R.id.siq_input_container)
    val messageEditText: EditText = view.findViewById(R.id.siq_message_edit_text)
    val sendButton: View = view.findViewById(R.id.siq_send_button)
    val attachButton: View = view.findViewById(R.id.siq_attach_button)
    val cameraButton: View = view.findViewById(R.id.siq_camera_button)
}
