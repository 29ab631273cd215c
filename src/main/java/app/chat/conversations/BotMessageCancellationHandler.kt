package app.chat.conversations

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs when a bot message's typing wait ends; a wait cut short by the next bot message still shows it. */
class BotMessageCancellationHandler(private val scope: CoroutineScope, private val messageEntity: MessageEntity) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause is CancellationException) {
            scope.launch { WmsConversationsEventsHandler.getInstance().updateAsLastMessage(messageEntity) }
        }
    }
}
