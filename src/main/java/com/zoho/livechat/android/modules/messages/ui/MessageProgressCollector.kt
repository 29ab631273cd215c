package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted list is forwarded to collectProgress.
 */
internal class MessageProgressCollector(private val chatFragment: ChatFragment) : FlowCollector<List<MessageProgress>> {
    suspend fun collectProgress(list: List<MessageProgress>) {
        list.forEach {
            // A null adapter is treated as not found (-1).
            val index = chatFragment.chatAdapter?.indexOfMessage(it.messageId) ?: -1
            // Only refresh rows whose message is currently in the adapter
            if (index != -1) {
                // Progress payload carrying message id and progress, so the row updates partially
                // rather than fully rebinding.
                chatFragment.chatAdapter?.notifyItemChanged(
                    index,
                    listOf(MessagesAdapter.PayloadType.Progress, it.messageId, it.progress)
                )
            }
        }
    }

    override suspend fun emit(value: List<MessageProgress>) {
        collectProgress(value)
    }
}
