/*
 * Handles a read event under the messages mutex: it resyncs the referenced message for the chat,
 * then broadcasts a refresh.
 */
package app.chat.conversations

import com.zoho.livechat.android.utils.LiveChatUtil
import app.coroutines.CoroutineScopes
import java.util.Hashtable
import kotlinx.coroutines.sync.withLock
import mappers.toMessageEntity
import utils.DateUtil

internal suspend fun WmsConversationsEventsHandler.onMessageRead(data: Hashtable<String, Any?>) = CoroutineScopes.Mutexes.messagesMutex.withLock {
    val msgTable = data["msg"] as? Hashtable<String?, Any?>
    // A missing msg table or chid yields the string "null", which then goes to getChatid.
    val rcid = msgTable?.get("chid").toString()
    val chatId = LiveChatUtil.getChatid(rcid)

    val messageEntity = data.toMessageEntity(rcid)
    val msguid = msgTable?.get("msguid")
    if (DateUtil.isValid(chatId) && DateUtil.isValid(msguid)) {
        messageSync.syncMessage(
            chatId!!,
            uid = null,
            replyToUid = msguid.toString().replace("%", "_"),
            updateLocalChat = true
        )
    }
    // The broadcast runs whether or not the sync ran.
    showRefreshBroadcast(messageEntity.chatId)
}
