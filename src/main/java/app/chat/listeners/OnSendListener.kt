package app.chat.listeners

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Sends a message that a row offers, e.g. a tapped suggestion. */
interface OnSendListener {
    fun onSendMessage(message: String, type: Message.MessageType, value: String, extra: Any?)
}
