package app.chat.conversations

import mappers.MessageEntityFactory
import app.coroutines.CoroutineScopes
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.util.Hashtable
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import helpers.TimeUtil
import utils.DateUtil
import utils.JsonUtil

class WmsConversationsEventsHandler {

    // ----- Bot message typing delay -----

    private suspend fun botMessageCoroutine(
        scope: CoroutineScope,
        data: Hashtable<String, Any>?,
        chatId: String?
    ) {
        val messageEntity = chatId?.let { id ->
            data?.let {
                MessageEntityFactory.create(it, id)?.copy(isBot = true)
            }
        } ?: return

        messagesRepository.saveMessage(messageEntity)

        val botMessageMeta = JsonUtil.fromJson(gson, messageEntity.meta, Message.Meta::class.java)
        // typingDelay is in seconds and defaults to 3 when meta or the field is absent, so 3 gives
        // 3000 ms and 5 gives 5000 ms.
        val delay = (botMessageMeta?.typingDelay ?: 3L) * 1000L

        // Cancel previous job if exists
        job?.cancel()
        // Create new job
        job = scope.launch { botMessageDelayContinuation(delay, messageEntity) }
        // invokeOnCompletion fires on normal completion and on cancellation, so the handler also
        // runs when the next bot message cancels this job.
        job?.invokeOnCompletion(BotMessageCancellationHandler(scope, messageEntity))
    }

    // Waits briefly, then saves the pending message if it is still valid
    private suspend fun infoMessageDelayCoroutine() {
        delay(2000)
        when {
            DateUtil.isValid(pendingEntity) -> messagesRepository.saveMessage(pendingEntity!!)
        }
    }

    private suspend fun chatPickupCoroutine(
        data: Hashtable<String, Any>
    ) {
        val mutex = CoroutineScopes.Mutexes.syncMutex
        // Lock is taken before try, so unlock runs only after a successful lock, even when
        // handleChatPickup throws.
        mutex.lock()
        try {
            TimeUtil.getInstance().handleChatPickup(data)
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun botMessagesErrorCoroutine(
        th: Throwable,
        currentBatchChatId: Ref.ObjectRef<String>,
        batch: List<Hashtable<String, Any?>>,
        convId: String,
        isParentConnected: Boolean,
        onReattach: Ref.ObjectRef<(() -> Unit)>,
        reSplitLater: Ref.IntRef
    ) {
        // ----- Bot messages batch -----
        if (th is CancellationException) {
            currentBatchChatId.element?.let {
                // The value is the batch size plus reSplitLater; for example, 4 messages with
                // reSplitLater 2 passes 6.
                conversationDao.p(
                    id = it,
                    queuedBotMessageBatchId = batch.size + reSplitLater.element
                )
            }
            // Only a CancellationException resends the batch; any other throwable is ignored.
            sendBatch(
                batch = batch,
                convId = convId,
                currentBatchChatId = currentBatchChatId.element,
                isParentConnected = isParentConnected,
                isFromCancellationHandler = true,
                onReattach = onReattach.element
            )
        }
    }
}
