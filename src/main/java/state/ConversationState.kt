/*
 * Holds one process-wide mutable slot for the current waiting chat details.
 */
package state

import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails

object ConversationState {
    var waitingChatDetails: WaitingChatDetails? = null
}
