/*
 * Applies incoming chat events, given as hashtables of fields, to locally stored conversations and
 * messages, with all work launched on the I/O coroutine scope. Text messages go through
 * onTextMessage under the shared conversations mutex: the table is mapped to a message entity, a
 * notification may be shown, the message is saved or replaces pendingEntity, the chat row is
 * written through conversationDao, and a local broadcast asks the UI to refresh. Bot messages are
 * saved at once but become the chat's last message only after a typing delay, with one delayed
 * display tracked in scopeJob. Batches run in messageJob; starting a new batch cancels the
 * previous one, and a cancelled bot batch is resent through the per-table async path. The info
 * handlers (transfer, forward, participant update, attender change) each write selected fields of
 * the chat through conversationDao.
 */
package app.chat.conversations

import android.content.Intent
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.c_2
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.a_2
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import java.util.Hashtable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import mappers.toMessage
import mappers.toMessageEntity
import messages.MessageRepository
import prefs.PrefsUtil
import app.messages.MessagesRepository
import app.coroutines.CoroutineScopes
import storage.ResourceStore
import sync.ConversationsSync
import helpers.TimeUtil
import utils.DateUtil
import utils.JsonUtil
import utils.VibrationUtil
import utils.isNotNull
import utils.isNull
import utils.orEmptyString
import utils.toLongOrDefault

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class WmsConversationsEventsHandler private constructor() {

    companion object {
        /**
         * Read without synchronization on the fast path of getInstance.
         */
        private var instance: WmsConversationsEventsHandler? = null
        private val lock = Any()

        // No second check inside the lock, so concurrent first calls may each create an instance
        @JvmStatic
        fun getInstance(): WmsConversationsEventsHandler =
            instance ?: synchronized(lock) {
                WmsConversationsEventsHandler().also { instance = it }
            }
    }

    /**
     * This getter reads CoroutineScopes.ioScope on every access, so every launch in this class
     * goes onto that scope.
     */
    internal val scope get() = CoroutineScopes.ioScope
    internal val application get() = MobilistenInitProvider.application()
    /**
     * Holds the job of the latest non-async batch from sendBatch. The next sendBatch call cancels
     * it.
     */
    private var messageJob: Job? = null
    /**
     * Holds the one pending delayed bot message display. Each new bot message cancels the previous
     * one before replacing it.
     */
    private var scopeJob: Job? = null

    // ── Lazy dependencies ──
    private val conversationDao by lazy { a_2() }
    private val contentResolver get() = MobilistenInitProvider.application()?.contentResolver
    /**
     * The application!! throws on first access if no application is available yet.
     */
    private val cacheStore by lazy { ResourceStore.getInstance(application!!) }
    internal val gson by lazy { Gson() }
    internal val messageSync by lazy { MessageRepository() }
    private val chatSdk by lazy { MessagesRepository.getInstance(application!!) }

    /**
     * When set, the next text message replaces this entity instead of being saved as a new one. It
     * is cleared after a successful replace or by savePendingEntityAfterDelay.
     */
    internal var pendingEntity: MessageEntity? = null

    /**
     * Event types that handleMessageAsync routes to onInfoMessage. Any other value, including
     * null, is treated as a text message.
     */
    internal enum class WmsAction(val value: String) {
        AcceptTransfer("acctranschat"),
        AddSupportRepresentative("addsupportrep"),
        AcceptForward("acceptforward"),
        ForwardSupport("forwardsupport"),
        JoinSupport("joinsupport"),
        TransferChat("transchat"),
        ReOpen("reopen"),
        Missed("missed"),
        UpdateChatParticipant("updatechatparticipant")
    }

    /**
     * Does nothing unless an application exists, in-app notifications are allowed and a content
     * resolver is available. It inserts a notification row stamped with the message's server time,
     * then passes the current unread count as text to c_2.f.
     */
    private fun showNotification(messageEntity: MessageEntity, msg: String?) {
        if (application.isNotNull() && LiveChatUtil.canShowInAppNotification() && contentResolver.isNotNull()) {
            com.zoho.livechat.android.provider.a_2.insertPushNotification(
                contentResolver!!, messageEntity.chatId, messageEntity.sender, messageEntity.displayName,
                com.zoho.livechat.android.provider.b_2.b_3.WMS, null, null, msg, null, null, messageEntity.time.serverTime,
            )
            c_2.f(
                application,
                messageEntity.chatId, messageEntity.acknowledgementKey,
                messageEntity.displayName.orEmptyString(),
                msg, ZohoLiveChat.UnreadMessages.getCount().toString()
            )
        }
    }

    private fun handleMessageAsync(messageTable: Hashtable<String, Any?>, eventType: String?) {
        scope.launch {
            // The match is exact and case-sensitive. For example, "transchat" goes to
            // onInfoMessage with the table's "chid", while "TRANSCHAT" goes to onTextMessage. Each
            // call launches its own coroutine, so call order does not fix processing order.
            if (WmsAction.values().any { it.value == eventType }) onInfoMessage(messageTable["chid"]?.toString(), messageTable) else onTextMessage(messageTable)
        }
    }

    internal suspend fun updateServerTime(chatid: String?, messageEntity: Message) {
        chatid?.let {
            // A null chatid makes this a no-op.
            conversationDao.p(it, messageEntity.serverTime)
        }
    }

    internal suspend fun onChatParticipantUpdate(chatid: String?, messageEntity: Message, chat: SalesIQChat?) {
        if (chatid == null) return
        // A monitor joining only bumps the unread count; otherwise the operation user is stored
        takeIf { messageEntity.infoMessage?.mode == Message.InfoMessage.a_2.ChatMonitorJoin.value }?.let {
            // The unread count is passed as null when chat is null. Otherwise it is incremented,
            // so 2 becomes 3.
            it.conversationDao.p(chatid, messageEntity.serverTime, unreadCount = chat?.unreadCount?.plus(1))
        } ?: run {
            val operationUserName = messageEntity.infoMessage?.operationUser?.name?.trim()
            val operationUserId = messageEntity.infoMessage?.operationUser?.id
            val operationUserPicUrl = messageEntity.infoMessage?.operationUser?.imageFileKey
            conversationDao.p(chatid, messageEntity.serverTime, senderName = operationUserName, senderId = operationUserId, senderPicUrl = operationUserPicUrl)
        }
    }

    internal suspend fun onAttenderChanged(chat: SalesIQChat?, messageEntity: Message, attenderid: String?) {
        if (chat == null) return
        // If no preferences are available, the attender id is not stored, but the chat row is
        // still updated below.
        PrefsUtil.getSharedPreferences()?.edit()?.let { editor ->
            editor.putString("attenderemail", attenderid)
            editor.apply()
        }

        val chatid: String? = messageEntity.chatId
        val operationUserName = messageEntity.infoMessage?.operationUser?.name?.trim()
        val operationUserId = messageEntity.infoMessage?.operationUser?.id
        val operationUserPicUrl = messageEntity.infoMessage?.operationUser?.imageFileKey

        // The arguments are positional, so their order must match conversationDao.o's parameter
        // list. Because chat was null-checked, the unread count here is always non-null, for
        // example 4 becoming 5.
        conversationDao.o(chatid, messageEntity.serverTime, false, chat.unreadCount + 1, operationUserName, attenderid, operationUserId, operationUserPicUrl, messageEntity, 0L, 0L)
    }

    internal suspend fun onForwardSupport(chatid: String?, tempMessageTable: Hashtable<String, Any?>, messageEntity: Message) {
        if (chatid == null) return
        // The top-level field wins, and the nested "msg" table is only consulted when it is
        // absent.
        val supportPosition = tempMessageTable["current_position"] ?: nestedMessage(tempMessageTable)?.get("current_position")
        // A missing value is turned into the text "null" by toString before parsing with the
        // default -1L.
        val position = supportPosition.toString().toLongOrDefault(-1L)

        val avg = tempMessageTable["average_response_time"] ?: nestedMessage(tempMessageTable)?.get("average_response_time")
        val avgResponseTime = avg.toString().toLongOrDefault(-1L)

        conversationDao.n(chatid, position, avgResponseTime)
        conversationDao.p(chatid, messageEntity.serverTime)
    }

    /**
     * This safe cast gives null when "msg" is absent or is not a Hashtable. The generic types are
     * not checked.
     */
    private fun nestedMessage(table: Hashtable<String, Any?>): Hashtable<String, Any?>? =
        table["msg"] as? Hashtable<String, Any?>

    internal suspend fun onChatUpdate(chatid: String?, chat: SalesIQChat?, messageEntity: Message) {
        if (chatid == null) return
        // The count is null when the chat is unknown, so no incremented count is written.
        val count = chat?.unreadCount?.plus(1)
        val operationUserName = messageEntity.infoMessage?.operationUser?.name?.trim()
        val operationUserId = messageEntity.infoMessage?.operationUser?.id
        val operationUserPicUrl = messageEntity.infoMessage?.operationUser?.imageFileKey
        conversationDao.p(chatid, messageEntity.serverTime, isBot = false, unreadCount = count, senderName = operationUserName, senderId = operationUserId, senderPicUrl = operationUserPicUrl)
    }

    /**
     * Only the server time and the incremented unread count are written.
     */
    internal suspend fun onSystemMessage(chatid: String?, chat: SalesIQChat?, messageEntity: Message) {
        if (chatid == null) return
        val count = chat?.unreadCount?.plus(1)
        conversationDao.p(chatid, messageEntity.serverTime, unreadCount = count)
    }

    private suspend fun onTextMessage(tempMessageTable: Hashtable<String, Any?>) {
        // The mutex serializes text messages from all the concurrent launches that reach this
        // method.
        CoroutineScopes.Mutexes.conversationsMutex.withLock {
            // Failures are logged rather than thrown, and ConversationsSync.refresh still runs
            // afterwards.
            runCatching {
                // Falls back to "r_chat_id"; if both keys are missing, toString yields "null".
                val chid = (tempMessageTable["chid"] ?: tempMessageTable["r_chat_id"]).toString()
                val chatId: String? = LiveChatUtil.getChatid(chid)
                // For an unknown chat, nothing is saved or broadcast, but the sync refresh below
                // still runs.
                val conversationObj = LiveChatUtil.getChat(chatId) ?: return@runCatching null
                // This stays null unless a notification is shown, and then null is what
                // conversationDao.p receives.
                var unreadCount: Int? = null

                val latestMessage = tempMessageTable.toMessageEntity(chid, conversationObj = conversationObj)
                val chatObj = application?.let { latestMessage.toMessage(it, gson) }

                val messagePref = PrefsUtil.getSharedPreferences()
                if (messagePref != null) {
                    // The default "id" makes a missing preference non-null, so the check below
                    // passes unless the message id equals "id" ignoring case.
                    val proactiveMessageId = messagePref.getString("proactive_received_msgid", "id")
                    // This calls the suspend helper at the end of this class, which also skips
                    // messages that are already stored.
                    if (canShowInAppNotification(latestMessage, conversationObj)) {
                        if (proactiveMessageId != null && !proactiveMessageId.equals(latestMessage.messageId, true)) {
                            showNotification(latestMessage, chatObj?.message.orEmptyString())
                            if (conversationObj.status != 4 && conversationObj.status != 3) {
                                // A message sent by the current user resets the count to 0;
                                // otherwise it grows by one, for example 4 becoming 5. The badge
                                // is raised by one in either case.
                                unreadCount = if (latestMessage.sender == cacheStore.getCurrentUserId()) 0 else conversationObj.unreadCount + 1
                                LiveChatUtil.updateBadgeListener(ZohoLiveChat.UnreadMessages.getCount() + 1)
                            }
                            // Removed once a notification is shown, so later messages compare
                            // against the default.
                            messagePref.edit { remove("proactive_received_msgid") }
                        }
                    }
                }

                // With no pending entity the message is saved as new. Otherwise it replaces the
                // pending one, and a failed replace keeps pendingEntity so the next message tries
                // again.
                if (pendingEntity.isNull()) {
                    messageSync.saveMessage(latestMessage)
                } else if (pendingEntity != null) {
                    val result = messageSync.replaceMessage(pendingEntity!!, latestMessage)
                    if (result.isSuccess) {
                        pendingEntity = null
                    }
                }
                if (chatId != null) {
                    // Both waiting times are reset to 0 whenever the chat id resolves.
                    conversationDao.p(chatId, latestMessage.time.serverTime, unreadCount = unreadCount, latestMessage = chatObj, waitingStartTime = 0L, waitingEndTime = 0L)
                }
                // Passing refresh = true also sends the "endchattimer" broadcast.
                showRefreshBroadcast(chatId, refresh = true)
            }.onFailure { LiveChatUtil.log(it) }
            // Runs after the block even on failure or early return, while the mutex is still held.
            ConversationsSync.refresh()
        }
    }

    internal suspend fun onTransferChat(chatid: String?, chat: SalesIQChat?, messageEntity: Message) {
        if (chatid == null) return
        val count = chat?.unreadCount?.plus(1)
        val operationUserName = messageEntity.infoMessage?.operationUser?.name?.trim()
        val operationUserId = messageEntity.infoMessage?.operationUser?.id
        val operationUserPicUrl = messageEntity.infoMessage?.operationUser?.imageFileKey
        conversationDao.p(chatid, messageEntity.serverTime, isBot = false, unreadCount = count, senderName = operationUserName, senderId = operationUserId, senderPicUrl = operationUserPicUrl)
    }

    // ----- Bot message typing delay -----

    private suspend fun botMessageCoroutine(
        scope: CoroutineScope,
        data: Hashtable<String, Any?>?,
        chatId: String?
    ) {
        // Returns without doing anything when either chatId or data is null. The entity is marked
        // as a bot message.
        val messageEntity = chatId?.let { id ->
            data?.let {
                it.toMessageEntity(id).copy(isBot = true)
            }
        } ?: return

        // The message is stored immediately; only its display as the last message waits for the
        // delay.
        messageSync.saveMessage(messageEntity)

        val botMessageMeta = JsonUtil.fromJson(gson, messageEntity.meta, Message.Meta::class.java)
        // The typing delay is taken in seconds, defaulting to 3, so 3 gives 3000 ms and 2 gives
        // 2000 ms.
        val delay = (botMessageMeta?.typingDelay ?: 3L) * 1000L

        // Cancel previous job if exists
        scopeJob?.cancel()
        // Create new job
        scopeJob = scope.launch { showBotMessageAfterDelay(delay, messageEntity) }
        // The handler is built from the scope and entity and runs when the job completes, fails or
        // is cancelled.
        scopeJob?.invokeOnCompletion(BotMessageCancellationHandler(scope, messageEntity))
    }

    // Waits briefly, then saves the pending message if it is still valid and clears it, so a later
    // text message is saved beside it instead of replacing it
    internal suspend fun savePendingEntityAfterDelay() {
        delay(2000)
        when {
            DateUtil.isValid(pendingEntity) -> messageSync.saveMessage(pendingEntity!!).also { pendingEntity = null }
        }
    }

    private suspend fun chatPickupCoroutine(
        data: Hashtable<String, Any?>
    ) {
        // This uses syncMutex, separate from conversationsMutex, so pickups do not wait on text
        // messages.
        val mutex = CoroutineScopes.Mutexes.syncMutex
        mutex.lock()
        // The finally block releases the mutex even when handleChatPickup throws or the coroutine
        // is cancelled.
        try {
            TimeUtil.getInstance().handleChatPickup(data)
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Only a CancellationException leads to any action; any other cause is ignored here.
     */
    private suspend fun botMessagesErrorCoroutine(
        cause: Throwable,
        currentBatchChatId: String?,
        batch: List<Hashtable<String, Any?>>,
        convId: String,
        sendAsync: Boolean,
        onReattach: (() -> Unit)?,
        reSplitLater: Int
    ) {
        // ----- Bot messages batch -----
        if (cause is CancellationException) {
            currentBatchChatId?.let {
                // Writes the batch size plus reSplitLater; for example, 5 tables with reSplitLater
                // 0 give 5.
                conversationDao.p(
                    id = it,
                    queuedBotMessageBatchId = batch.size + reSplitLater
                )
            }
            // The batch is resent with isHandleMessageAsync = true, so each table is routed by its
            // "module" field and the new job is not stored in messageJob.
            sendBatch(
                messageTables = batch,
                chatId = convId,
                isHandleMessageAsync = true,
                onSyncSuccess = onReattach
            )
        }
    }

    /**
     * delay is cancellable, so cancelling scopeJob before it ends stops the last-message update.
     */
    internal suspend fun showBotMessageAfterDelay(delayMs: Long, messageEntity: MessageEntity) {
        delay(delayMs)
        updateAsLastMessage(messageEntity)
    }

    fun sendBatch(
        messageTables: List<Hashtable<String, Any?>>,
        chatId: String? = null,
        authtoken: String? = null,
        sendAsync: Boolean = false,
        isHandleMessageAsync: Boolean = false,
        onSyncSuccess: (() -> Unit)? = null
    ) {
        // Cancelling here makes the previous batch's completion handler see a
        // CancellationException, which resends that batch through the async path.
        messageJob?.cancel()
        // This is assigned inside the coroutine, so it stays null if the job is cancelled before
        // it starts running.
        var currentBatchChatId: String? = null
        val job = scope.launch {
            currentBatchChatId = LiveChatUtil.getChatid(chatId)
            // In async mode each table gets its own coroutine. Otherwise bot messages run one
            // after another here, and because this coroutine's scope is passed down, each delayed
            // display is a child job. The batch therefore completes only after the last display,
            // and cancelling the batch also cancels any pending display.
            messageTables.forEach { if (isHandleMessageAsync) handleMessageAsync(it, it["module"]?.toString()) else botMessageCoroutine(this, it, chatId) }
        }
        // Only non-async batches are tracked, so only they can be cancelled by a later call.
        if (!isHandleMessageAsync) {
            messageJob = job
        }
        if (!isHandleMessageAsync) {
            // A null cause means the batch finished normally and onSyncSuccess runs. Any other
            // cause is passed to botMessagesErrorCoroutine from a new launch, because this handler
            // cannot suspend.
            messageJob?.invokeOnCompletion { cause ->
                scope.launch {
                    cause?.let { botMessagesErrorCoroutine(it, currentBatchChatId, messageTables, chatId.orEmpty(), sendAsync, onSyncSuccess, 0) } ?: onSyncSuccess?.invoke()
                }
            }
        }
    }

    /**
     * Returns at once; the text message is processed later under the conversations mutex.
     */
    fun onMessageTable(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    fun onMessageTableAlt(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    fun onDetachedMessageTable(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    /**
     * This bypasses batching, but its delayed display still cancels any earlier scopeJob.
     */
    fun onMessageTableWithChatId(messageTable: Hashtable<String, Any?>, chatId: String?) {
        scope.launch {
            botMessageCoroutine(this, messageTable, chatId)
        }
    }

    /**
     * Always takes the info path, whatever the table's "module" field says.
     */
    fun onMessageTableEvent(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onInfoMessage(messageTable["chid"]?.toString(), messageTable)
        }
    }

    /**
     * A null table is ignored.
     */
    fun onOptionalMessageTable(messageTable: Hashtable<String, Any?>?) {
        scope.launch {
            messageTable?.let { chatPickupCoroutine(it) }
        }
    }

    fun onMessageTableUpdate(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onMessageRead(messageTable)
        }
    }

    fun onMessageTableChange(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            // A missing "chid" becomes the text "null".
            updateAsLastMessage(messageTable.toMessageEntity(messageTable["chid"].toString()))
        }
    }

    // ── Shared broadcast helpers ──

    internal fun showRefreshBroadcast(
        chatId: String?,
        messageEntity: MessageEntity? = null,
        refresh: Boolean = false,
        showConnectedToBanner: Boolean = false,
        rchid: String? = null,
        startWaitingTimer: Boolean = false
    ) {
        // Without an application, no broadcast is sent.
        val app = application ?: return
        val lbm = LocalBroadcastManager.getInstance(app)
        Intent("receivelivechat").apply {
            putExtra("message", "refreshchat")
            rchid?.let { putExtra("rchid", it) }
            (chatId ?: messageEntity?.chatId)?.let { putExtra("chid", it) }
            if (startWaitingTimer) putExtra("StartWaitingTimer", true)

            // The banner and vibration need both the flag and a non-null display name on the
            // entity.
            if (showConnectedToBanner && messageEntity?.displayName.isNotNull()) {
                VibrationUtil.vibrate(app, longArrayOf(0, 120, 1000, 0))
                putExtra("show_connected_to_banner", true)
                putExtra("attender_name", messageEntity?.displayName)
            }
        }.also { lbm.sendBroadcast(it) }
        if (refresh) {
            // Sent as a separate broadcast after the refresh intent, and only when refresh is
            // true.
            Intent("receivelivechat").apply { putExtra("message", "endchattimer") }.also { LocalBroadcastManager.getInstance(app).sendBroadcast(it) }
        }
    }

    internal suspend fun updateAsLastMessage(messageEntity: MessageEntity) {
        // isBot is passed positionally as the third argument. latestMessage is null when there is
        // no application.
        conversationDao.p(
            messageEntity.chatId,
            messageEntity.time.serverTime,
            messageEntity.isBot,
            latestMessage = application?.let { messageEntity.toMessage(it, gson, hasAdminAccessForChat = chatSdk.hasAdminAccessForChat()) }
        )
        // refresh = true, so the "endchattimer" broadcast follows as well.
        showRefreshBroadcast(messageEntity.chatId, null, true)
    }

    private suspend fun canShowInAppNotification(messageEntity: MessageEntity, chat: SalesIQChat, checkIfInActive: Boolean = true): Boolean {
        val sender = messageEntity.sender
        // A null sender, or one starting with "$", never triggers a notification.
        val isValidSender = sender != null && !sender.startsWith("$")
        // Returns false for the chat currently open or when a notification for this chat and
        // server time was already shown.
        if (!isValidSender || chat.chid == PrefsUtil.getOpenedChatId() || LiveChatUtil.isNotificationShown(messageEntity.chatId, messageEntity.time.serverTime))
            return false
        if (!checkIfInActive)
            return true
        // Returns true only when the message is not already stored. A null data result also counts
        // as not stored.
        return messageSync.isMessagePresent(messageEntity.chatId, messageEntity.messageId).data != true
    }
}
