/*
 * Builds the image viewer's list. loadImages reads the chat's stored messages once, keeps the
 * image messages and those carrying a display-card image, and turns each into an ImageItem exposed
 * through images. Later store changes only show after loadImages is called again.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import mappers.toMessage
import media.ImageItem
import serialization.GsonUtil

class ImageViewerViewModel(application: Application) : AndroidViewModel(application) {
    private val imageItems = MutableStateFlow<List<ImageItem>>(emptyList())
    val images: StateFlow<List<ImageItem>> = imageItems

    /** The chat's image messages and display card images from the local store, oldest first. */
    fun loadImages(chatId: String) {
        // A missing server time becomes 0, a missing display name falls back to the sender, and
        // the local path becomes a File only when it is set.
        imageItems.value = ChatStore.messages(chatId).map { it.toMessage(getApplication(), GsonUtil.getGson()) }
            .filter { it.type == Message.MessageType.Image || it.meta?.displayCard?.image != null }
            .map { ImageItem(it.extras?.localFilePath?.let(::File), it.id, it.attachment?.fileName, it.serverTime ?: 0, it.displayName ?: it.sender, it.meta?.displayCard?.image) }
    }
}
