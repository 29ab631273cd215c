package trigger

import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import state.ConversationState

/** The bot trigger the chat screen waits for, kept as the conversation's waiting chat details. */
object TriggerStore {
    fun setTrigger(trigger: WaitingChatDetails?) {
        ConversationState.waitingChatDetails = trigger
    }
}
