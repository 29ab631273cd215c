/*
 * Processes one incoming info message for a chat while holding the conversations mutex, so these
 * events are applied one at a time. The payload becomes a message entity that is saved, or parked
 * for a delayed save in the ReOpen case; accepted transfers and forwards also trigger a resync.
 * The matching action handler then runs on the mapped message, and a refresh broadcast ends each
 * call that has a non-null chid.
 */
package app.chat.conversations

import app.chat.conversations.WmsConversationsEventsHandler.WmsAction
import com.zoho.livechat.android.utils.ChatStateStore
import com.zoho.livechat.android.utils.LiveChatUtil
import app.coroutines.CoroutineScopes
import java.util.Hashtable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import app.launcher.LauncherUtil
import mappers.toMessage
import mappers.toMessageEntity

internal suspend fun WmsConversationsEventsHandler.onInfoMessage(chid: String?, payload: Hashtable<String, Any?>) = CoroutineScopes.Mutexes.conversationsMutex.withLock {
    if (chid != null) {
        val chatid = LiveChatUtil.getChatid(chid)
        val chat = LiveChatUtil.getChat(chatid)
        val messageEntity = payload.toMessageEntity(chid)
        val message = application?.let { messageEntity.toMessage(it, gson) }
        // The payload's module is compared as a string to each WmsAction value; a missing or
        // unknown module gives null, so the message is still saved but no handler runs.
        val wmsAction = WmsAction.values().firstOrNull { it.value == payload["module"]?.toString() }
        // A ReOpen message is not saved here. It is parked in pendingEntity for
        // savePendingEntityAfterDelay.
        if(wmsAction == WmsAction.ReOpen){
            pendingEntity = messageEntity
            scope.launch {
                savePendingEntityAfterDelay()
            }
        }else{
            messageSync.saveMessage(messageEntity)
        }
        // Only accepted transfers and forwards resync from this message's server time, and the
        // same flag goes to showRefreshBroadcast.
        val onSystemMessageDone = wmsAction != null && listOf(WmsAction.AcceptTransfer,WmsAction.AcceptForward).contains(wmsAction)
        // A chid that maps to no chatid skips the resync, though the flag still reaches the
        // broadcast.
        if(onSystemMessageDone && chatid != null) {
            messageSync.syncMessages(chatid, messageEntity.time.serverTime, true)
        }
        // With no application, message is null, so no action handler or refresh runs.
        // showRefreshBroadcast below still does.
        message?.let {
            when (wmsAction) {
                WmsAction.AddSupportRepresentative -> {
                    onSystemMessage(chatid,chat,it)
                }
                WmsAction.ForwardSupport -> {
                    onForwardSupport(chatid,payload,it)
                }
                WmsAction.TransferChat -> {
                    onTransferChat(chatid, chat,it)
                }
                WmsAction.AcceptTransfer -> {
                    onAttenderChanged(chat, it, payload["attenderemail"]?.toString())
                }
                WmsAction.JoinSupport -> {
                    onChatUpdate(chatid, chat, it)
                }
                WmsAction.AcceptForward -> {
                    onAttenderChanged(chat, it, payload["attenderemail"]?.toString())
                }
                WmsAction.UpdateChatParticipant -> {
                    onChatParticipantUpdate(chatid, it, chat)
                }
                WmsAction.Missed -> {
                    updateServerTime(chatid,it)
                }
                else -> {}
            }
            // Missed only updates the server time; every other case, including unmatched ones,
            // clears the waiting timestamp and refreshes the launcher.
            if (wmsAction != WmsAction.Missed) {
                ChatStateStore.setWaitingTimestamp(false)
                LauncherUtil.refresh()
            }
        }

        // Runs even when message is null; a null chid skips the whole body, so nothing is saved or
        // broadcast.
        showRefreshBroadcast(messageEntity.chatId, messageEntity, true, onSystemMessageDone)
    }
}
