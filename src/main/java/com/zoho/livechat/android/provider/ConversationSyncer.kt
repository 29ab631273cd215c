package com.zoho.livechat.android.provider

import android.content.ContentValues
import app.coroutines.CoroutineScopes
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import kotlinx.coroutines.launch

object ConversationSyncer {
    /** Clears the chat's end-chat timer in the store, off the calling thread. */
    fun endChatTimerAsync(chid: String?) {
        CoroutineScopes.ioScope.launch { ChatStore.updateChat(chid) { endChatTimerStart = 0; endChatTimerDuration = 0 } }
    }

    /** Marks the conversation as to be synced with the server. */
    fun syncConversation(chat: SalesIQChat?) {
        chat ?: return
        MobilistenInitProvider.application()?.contentResolver?.insert(ProviderContract.ConversationSyncer.CONTENT_URI, ContentValues().apply {
            put("chid", chat.chid)
            put("convid", chat.convID)
            put("visitorid", chat.visitorid)
            put("status", chat.status)
        })
    }
}
