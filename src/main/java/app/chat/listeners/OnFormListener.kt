package app.chat.listeners

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

/** What the chat rows hand to the chat screen. */
interface OnFormListener {
    fun onImageClick(message: Message)

    fun onFileOpen(file: File)

    fun onLoadMore(message: Message)

    fun onMessageLongClick(message: Message)
}
