/*
 * Gives one object-wide entry point for sending chat messages and for showing the upload size
 * alert. A MessagesRepository obtained from the initialised application backs every lazily built
 * helper, so the first access to any of them needs MobilistenInitProvider.application() to be
 * non-null. sendMessage hands the work to MessageSender inside a coroutine on the caller's scope,
 * while the alert switches to the main dispatcher to reach the foreground activity.
 */
package imageviewer

import app.messages.MessagesRepository
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import dialogs.DialogUtil
import domain.AttachInfoError
import domain.ChatEntryError
import domain.ChatIdError
import domain.ChatInfo
import domain.ChatState
import domain.ConfigInfo
import domain.ConversationError
import domain.DataInsufficientError
import domain.LauncherError
import domain.MessageInfo
import domain.NullResponseError
import domain.OpenConversationError
import domain.ResponseInfo
import domain.SessionError
import domain.SettingsInfo
import domain.StatusInfo
import domain.ThreadInfo
import domain.UserInfo
import app.chat.error.ApplicationContextError
import domain.MessageSender
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MessageFactory {
    /**
     * Built once on first use; the !! makes that first use throw NullPointerException when the
     * application is not yet set, and the default synchronized lazy mode makes concurrent first
     * calls share one instance.
     */
    private val applicationError by lazy {
        MessagesRepository.getInstance(MobilistenInitProvider.application()!!)
    }
    private val getConfigInfo by lazy {
        ConfigInfo(applicationError)
    }

    private val getApplicationContextError by lazy {
        ApplicationContextError(applicationError)
    }

    private val getSettingsInfo by lazy {
        SettingsInfo(applicationError)
    }

    private val getUserInfo by lazy {
        UserInfo(applicationError)
    }

    private val getAttachInfoError by lazy {
        AttachInfoError(applicationError)
    }

    private val getResponseInfo by lazy {
        ResponseInfo(applicationError)
    }

    private val getChatIdError by lazy {
        ChatIdError(applicationError)
    }

    private val getChatState by lazy {
        ChatState(applicationError)
    }

    private val getOpenConversationError by lazy {
        OpenConversationError(applicationError)
    }

    private val getThreadInfo by lazy {
        ThreadInfo(applicationError)
    }

    private val getNullResponseError by lazy {
        NullResponseError(applicationError)
    }

    private val getChatEntryError by lazy {
        ChatEntryError(applicationError)
    }

    private val getChatInfo by lazy {
        ChatInfo(applicationError)
    }

    private val getConversationError by lazy {
        ConversationError(applicationError)
    }

    private val getDataInsufficientError by lazy {
        DataInsufficientError(applicationError)
    }

    private val getLauncherError by lazy {
        LauncherError(applicationError)
    }

    private val getMessageInfo by lazy {
        MessageInfo(applicationError)
    }

    private val getSessionError by lazy {
        SessionError(applicationError)
    }

    private val getStatusInfo by lazy {
        StatusInfo(applicationError)
    }

    /**
     * Created on the first sendMessage call, which in turn forces applicationError to be built if
     * nothing else has.
     */
    private val messageSender by lazy {
        MessageSender(applicationError)
    }

    fun sendMessage(
        scope: CoroutineScope,
        chatId: String,
        msgId: String?,
        content: String,
        authorId: String?,
        data: String,
        type: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        file: File?,
    ): Job {
        // Launching in the caller's scope ties the send to that scope's lifetime, so cancelling
        // the scope or the returned Job cancels the coroutine running invoke; sendMessage itself
        // returns at once without waiting.
        val sendMessageJob = scope.launch {
            // The optional file becomes a one-element list, so a File for photo.jpg gives files =
            // [photo.jpg], while a null file passes files = null rather than an empty list.
            messageSender.invoke(
                chatId, msgId, content, authorId, data, type, attachment, extras, files = file?.let { listOf(it) }
            )
        }
        return sendMessageJob
    }

    // Shows the size limit dialog on the current activity; yields null when there is none.
    suspend fun showShareImageSizeLimitExceeded(): Unit? = withContext(Dispatchers.Main) {
        // Dispatchers.Main keeps the dialog work on the UI thread; the caller suspends until
        // showAlert returns, and a missing application manager also yields null.
        ZohoLiveChat.getApplicationManager()?.currentActivity?.let { activity ->
            DialogUtil.showAlert(
                activity,
                activity.getString(R.string.upload_size_limit_exceeded),
                positiveButtonText = activity.getString(R.string.ok)
            )
        }
    }
}
