/*
 * Runs a chat screen: it binds the message list, input and attachment buttons, picks or creates
 * the chat, and collects message, sync and progress flows while the view is started. currentChat
 * is the shared state here: initChatSession sets it, and sending, timers and view updates read it.
 * Attachments all pass through onActivityResultCoroutine by request code. Code 302 checks the
 * camera permission and starts a capture with code 1, and code 301 opens a chooser with code 0.
 * The results for codes 1 and 0 are size-checked and then handed to shareFileCoroutine. The
 * "receivelivechat" broadcasts reach the screen only between onResume and onPause.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.listeners.OnFormListener
import app.chat.listeners.OnSendListener
import app.coroutines.CoroutineScopes
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ChatStore
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatFileUtils
import com.zoho.livechat.android.utils.ChatStateStore
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionHelper
import config.DeviceConfig
import helpers.TimeUtil
import base.BaseFragment
import utils.DateUtil
import utils.ToolbarUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref
import state.ConversationState
import storage.ResourceStore
/**
 * [ChatFragment] is the class where all chat related methods are written.
 *
 */
class ChatFragment : BaseFragment() {
    /**
     * Replaced by initChatSession and loadTriggeredChatSuspend, and non-null after any
     * initChatSession, because its last fallback builds a chat.
     */
    var currentChat: SalesIQChat? = null

    /** The chat id the screen was opened with. */
    val chatId: String? get() = arguments?.getString("chid")
    /**
     * Read from the arguments on each access, so it is null whenever the "conversation_id"
     * argument is absent.
     */
    val conversationId: String? get() = arguments?.getString("conversation_id")
    /**
     * viewModels() scopes the ViewModel to this fragment rather than to its view, so it outlives
     * view recreation.
     */
    internal val chatViewModel: ChatViewModel by viewModels()
    internal var chatAdapter: MessagesAdapter? = null
    /**
     * Set only in onViewCreated; any method touching the input or banners before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var chatViewHolder: ChatViewHolder
    internal var layoutManager: LinearLayoutManager? = null
    internal var toolbar: Toolbar? = null
    internal var alertDialog: AlertDialog? = null

    // the waiting-for-operator countdown, the end-chat countdown and the queue countdown
    internal var waitingTimerJob: Job? = null
    /**
     * Each timer job is cancelled and replaced on restart, so only one countdown writes to each
     * view.
     */
    internal var endChatTimerJob: Job? = null
    internal var botTriggerListener: Job? = null
    internal var triggeredChatJob: Job? = null
    /**
     * Keeps onResume from loading messages again on later resumes; setChatLoaded(false) lets the
     * next resume load them once more.
     */
    private var chatLoaded = false

    /**
     * Each broadcast is handled in its own coroutine on lifecycleScope, so handling can overlap
     * when broadcasts arrive quickly.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch { handleChatReceiverAction(intent) }
        }
    }

    internal val formListener = object : OnFormListener {
        override fun onImageClick(message: Message) { (activity as? ChatActivity)?.openImageViewer(message) }
        override fun onFileOpen(file: File) {
            // The FileProvider URI plus FLAG_GRANT_READ_URI_PERMISSION lets the viewer app read a
            // private file without storage access.
            val uri = FileProvider.getUriForFile(requireContext(), ChatFileUtils.AUTHORITY, file)
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, MobilistenUtil.Files.getMimeType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        // A load-more request refreshes the whole chat by its conversation and chat id.
        override fun onLoadMore(message: Message) = onRefreshMessages()
        override fun onMessageLongClick(message: Message) {
            // The clipboard gets the raw message text with a null label.
            requireContext().getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(null, message.message))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        chatViewHolder = ChatViewHolder(view)
        toolbar = view.findViewById(R.id.siq_chat_toolbar)
        // Reverse layout draws position 0 at the bottom; with the newest-first sort in
        // updateMessagesFrom, the newest message sits at the bottom.
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        // The send callback ignores type, value and extra and always sends the text as a plain
        // text message.
        chatAdapter = MessagesAdapter(formListener, object : OnSendListener {
            override fun onSendMessage(message: String, type: Message.MessageType, value: String, extra: Any?) = sendTextMessage(message)
        })
        chatViewHolder.messagesList.layoutManager = layoutManager
        chatViewHolder.messagesList.adapter = chatAdapter
        chatViewHolder.sendButton.setOnClickListener { lifecycleScope.launch { sendTypedMessage() } }
        chatViewHolder.attachButton.setOnClickListener {
            filePickerLauncher(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE))
        }
        // The camera takes its picture once the permission is granted, else asks for it (request code 302)
        chatViewHolder.cameraButton.setOnClickListener { lifecycleScope.launch { onActivityResultCoroutine(302, Activity.RESULT_OK, null) } }
        // Runs before the collectors start so that currentChat is set when the first message list
        // arrives.
        initChatSession()
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors are cancelled on stop and relaunched on start, so each flow is subscribed
            // again after the screen returns to the foreground.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { chatViewModel.getMessages().collect { messageListUpdate(it) } }
                launch { chatViewModel.syncedMessages.collect { syncedMessagesCollector(it) } }
                launch { chatViewModel.progress.collect(MessageProgressCollector(this@ChatFragment)) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("receivelivechat"))
        // With no chat, neither the message load nor the resume coroutine runs.
        currentChat?.let { chat ->
            if (!chatLoaded) {
                chatLoaded = true
                // The boolean argument is true only when the chat's status is 7; the load type
                // marks this as the first load.
                chatViewModel.loadMessages(chat.convID, chat.visitorid, chat.chid, chat.rchatid, null, null, chat.status == 7, false, ChatViewModel.ChatLoadType.Initial)
            }
            // Unlike the guarded load above, this runs on every resume.
            lifecycleScope.launch { doOnResumeCoroutine() }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering in onPause pairs with registering in onResume, so broadcasts sent while
        // paused are not delivered here.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
    }

    override fun onBackPressed(): Boolean {
        // Launched outside the fragment's lifecycleScope, so the badge update is not cancelled
        // with the fragment; returning false leaves the back press unconsumed.
        CoroutineScopes.defaultScope.launch { onBackPressedBadgeUpdate() }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes into the one coroutine dispatcher below, keyed by request code.
        lifecycleScope.launch { onActivityResultCoroutine(requestCode, resultCode, data) }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults, as on a cancelled request, does nothing. Otherwise the same
        // request code is replayed as RESULT_OK, so code 302 re-checks the now-granted camera
        // permission and takes the picture.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            lifecycleScope.launch { onActivityResultCoroutine(requestCode, Activity.RESULT_OK, null) }
        }
    }

    /** Finds the chat the screen shows, or starts a new one, and draws it. */
    internal fun initChatSession() {
        // Tries chatLoadCoroutine, then the conversation-id lookup, then the chat already held,
        // and finally saves a new chat with chid "temp_chid" and status 1.
        currentChat = chatLoadCoroutine() ?: chatFromConvIdCoroutine(this) ?: currentChat
            ?: SalesIQChat("temp_chid", status = 1).also { ChatStore.saveChat(it) }
        currentChat?.let {
            LiveChatUtil.setCurrentChatID(it.chid)
            chatViewModel.refreshChat(it.convID, it.chid)
        }
        // The adapter, title, draft and input state are all redrawn from the chat picked above.
        chatAdapter?.setChat(currentChat)
        updateTitle()
        setEnteredMessage(currentChat?.chid)
        updateChatViews()
    }

    /**
     * Passes null ids when no chat is held.
     */
    internal fun onRefreshMessages() = chatViewModel.refreshChat(currentChat?.convID, currentChat?.chid)

    internal fun reloadChatData() {
        initChatSession()
        onRefreshMessages()
    }

    internal fun setChatLoaded(loaded: Boolean) {
        chatLoaded = loaded
    }

    internal fun onMessagesReloadRequested() = onRefreshMessages()

    internal fun onAppStatusChanged() = reloadChatData()

    internal fun updateTitle() {
        // Shows the attender's name, falls back to the department name, and clears the title when
        // both are null.
        toolbar?.title = currentChat?.attenderName ?: currentChat?.departmentName
    }

    internal fun setEnteredMessage(chid: String?) {
        // Restores the draft stored for that chat id, or empties the box when there is none.
        chatViewHolder.messageEditText.setText(LiveChatUtil.getChat(chid)?.draft)
    }

    /** Redraws the input, queue and banner from the chat's state. */
    internal fun updateChatViews() {
        val chat = currentChat
        // A null chat counts as enabled (null != 4), so input stays usable unless the status is 4
        // or waiting details are set.
        val enabled = chat?.status != 4 && ConversationState.waitingChatDetails == null
        chatViewHolder.messageEditText.isEnabled = enabled
        chatViewHolder.inputContainer.alpha = if (enabled) 1f else 0.5f
        // The queue view also stays visible while the waiting countdown runs, even when the chat
        // cannot show its queue.
        chatViewHolder.queueView.visibility = if (chat?.canShowQueue() == true || waitingTimerJob?.isActive == true) View.VISIBLE else View.GONE
        // The position text is written only for a chat that can show its queue; otherwise the
        // waiting countdown supplies the text.
        if (chat?.canShowQueue() == true) chatViewHolder.queueView.text = getString(R.string.livechat_queue_position, chat.queuePosition)
    }

    internal fun updateMessagesFrom(messages: List<Message>, synced: Boolean = false) {
        // Sorted newest first by serverTime; messages with no serverTime end up last, which is the
        // top of the reversed list.
        chatAdapter?.setMessages(messages.sortedWith(MessageTimeComparator()))
        // Only synced lists jump to position 0, the newest message at the bottom.
        if (synced) layoutManager?.scrollToPosition(0)
    }

    /** Counts down the visitor's wait for an operator in the queue view. */
    internal fun startWaitingTimer(startTime: Long, waitingTime: Int) {
        waitingTimerJob?.cancel()
        // startTime is in milliseconds and waitingTime in seconds; for example, a start of
        // 1,000,000 and 90 seconds end at 1,090,000.
        waitingTimerJob = countdown(chatViewHolder.queueView, startTime + waitingTime * 1000L, R.string.livechat_waiting_time)
    }

    /** Stores the end-chat timer on the chat and counts it down. */
    internal fun setUpTimerValues(startTime: Long, duration: Int) {
        // Stores start and duration on the saved chat before counting down.
        currentChat?.let { chat -> ChatStore.updateChat(chat.chid) { endChatTimerStart = startTime; endChatTimerDuration = duration } }
        endChatTimerJob?.cancel()
        endChatTimerJob = countdown(chatViewHolder.endChatTimerView, startTime + duration * 1000L, R.string.livechat_end_chat_timer)
    }

    /**
     * The view shows while time remains and is hidden when the end passes. A cancel throws at
     * delay, which skips the hiding step, so only a natural expiry hides the view.
     */
    private fun countdown(view: TextView, endTime: Long, textRes: Int) = lifecycleScope.launch {
        view.visibility = View.VISIBLE
        while (isActive && endTime > System.currentTimeMillis()) {
            // Integer division truncates, so 125,400 ms left shows "02:05" and the last 999 ms
            // show "00:00".
            val seconds = (endTime - System.currentTimeMillis()) / 1000
            view.text = getString(textRes, String.format("%02d:%02d", seconds / 60, seconds % 60))
            delay(1000)
        }
        view.visibility = View.GONE
    }

    /** Shows "connected to <attender>" in the banner. */
    internal fun showConnectedBanner(show: Boolean, attenderName: String?) {
        // The text is set even when the banner is being hidden.
        chatViewHolder.connectionBanner.text = getString(R.string.livechat_connected_to, attenderName)
        chatViewHolder.connectionBanner.visibility = if (show) View.VISIBLE else View.GONE
    }

    internal suspend fun loadTriggeredChatSuspend() {
        // Fetched off the main thread; if the fetch yields null, initChatSession's fallbacks still
        // settle on a chat.
        currentChat = withContext(Dispatchers.IO) { fetchChatFallbackCoroutine(this@ChatFragment) }
        reloadChatData()
    }

    internal fun showConfirmDialog(title: String, buttonText: String, onPositive: (DialogInterface?, Int) -> Unit, onDismiss: (DialogInterface?) -> Unit) {
        // Each call replaces the reference kept in alertDialog with the newest dialog.
        alertDialog = AlertDialog.Builder(requireActivity()).setTitle(title).setPositiveButton(buttonText, onPositive)
            .setOnDismissListener(onDismiss).show()
    }

    private suspend fun onActivityResultCoroutine(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes not listed here are ignored.
        when (requestCode) {
            // result of the camera capture
            1 -> if (resultCode == Activity.RESULT_OK) {
                // Nothing runs unless a camera URI was recorded by takePictureFor.
                if (DateUtil.isNotNull(ChatStateStore.cameraImageUri)) {
                    val activity = activity
                    if (activity != null) {
                        val resolver: ContentResolver? = activity.contentResolver
                        resolver?.notifyChange(ChatStateStore.cameraImageUri, null)
                    }
                    val fileNew = withContext(Dispatchers.IO) { resolveImageFile() }
                    // Scans the captured file so it appears in the media store; the completion
                    // callback does nothing.
                    MediaScannerConnection.scanFile(context, arrayOf(fileNew?.absolutePath), null) { path, uri -> }
                    try {
                        val contentType = MobilistenUtil.Files.getMimeType(ChatStateStore.cameraImageUri)
                        val tempTime = TimeUtil.getCurrentTime()
                        val fileName = fileNew?.getName()
                        var image: File? = null
                        var fileSize = 0L
                        withContext(Dispatchers.IO) {
                            // checkImageDimension may produce a new file named from the original
                            // name and tempTime; when image is null the size stays 0.
                            image = ChatFileUtils.checkImageDimension(fileNew, ChatFileUtils.getFileName(fileName, tempTime))
                            fileSize = image?.length() ?: 0L
                        }
                        try {
                            // The limit is 50,000,000 bytes, and a size of 0 passes this branch.
                            if (fileSize < (50 * 1000 * 1000)) {
                                val chat: SalesIQChat? = currentChat
                                // With no chat, status 7 or status 6, the image is not sent: the
                                // share prompt is posted locally and the session is set up again.
                                // Any other chat refreshes and then shares the processed image.
                                if (chat == null) {
                                    postPrompt(getString(R.string.shareFileQues), R.string.shareFileQues)
                                    initChatSession()
                                    onRefreshMessages()
                                } else if (chat.status == 7) {
                                    postPrompt(getString(R.string.shareFileQues), R.string.shareFileQues)
                                    initChatSession()
                                    onRefreshMessages()
                                } else if (currentChat?.status == 6) {
                                    postPrompt(getString(R.string.shareFileQues), R.string.shareFileQues)
                                    initChatSession()
                                    onRefreshMessages()
                                } else {
                                    onRefreshMessages()
                                    shareFileCoroutine(image, tempTime, null, fileName, fileSize, contentType, false)
                                }
                            } else {
                                // Files over the limit are deleted before the toast is shown.
                                image?.delete()
                                Toast.makeText(
                                    ZohoLiveChat.getApplicationManager()?.getContext(),
                                    R.string.fileSizeLimitExceeded,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            LiveChatUtil.log(e)
                        }
                    } catch (e: Exception) {
                        LiveChatUtil.log(e)
                    }
                }
            }
            // result of the file chooser
            0 -> if (resultCode == Activity.RESULT_OK) {
                // The whole chooser branch runs on IO and switches to Main only for upload and
                // dialog steps.
                withContext(Dispatchers.IO) {
                    val uri = data?.getData()
                    val contentType = MobilistenUtil.Files.getMimeType(uri)
                    val fileName = ChatFileUtils.getFileNameFromUri(uri)

                    try {
                        // The size comes from the provider's OpenableColumns.SIZE, and is 0 when
                        // no row is returned.
                        val size = if (uri != null) fileSize(uri) else 0L
                        // Only sizes from 1 to 49,999,999 bytes are sent; an unknown size of 0 or
                        // a size of 60,000,000 gets the limit dialog.
                        val isFileSizeInSafeLimit = size > 0 && size < 50 * 1000 * 1000
                        if (isFileSizeInSafeLimit) {
                            val payload = openInputStream(uri)
                            // The stream is opened on IO and then passed to uploadFile, which
                            // queries the size again.
                            withContext(Dispatchers.Main) { uploadFile(fileName, contentType, payload, uri) }
                        } else {
                            withContext(Dispatchers.Main) {
                                // Tapping OK dismisses the dialog and reloads the chat.
                                showDialogWithListener { dialog, which ->
                                    dialog?.dismiss()
                                    reloadChatData()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LiveChatUtil.log(e)
                    }
                }
            }
            // open the file chooser
            301 -> if (DateUtil.isNotNull(activity)) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)

                try {
                    // The chooser returns with request code 0, handled by the branch above.
                    activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                }
            }
            // take a picture once the camera permission is granted (at install up to API 22)
            302 -> if (DateUtil.isNotNull(activity) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                // Up to API 22 permissions are granted at install, so no runtime check is needed
                // there.
                takePictureFor()
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionHelper.requestPermission(Manifest.permission.CAMERA)
            }
        }
    }

    private suspend fun uploadFile(fileName: String?, contentType: String?, payload: InputStream?, uri: Uri?) {
        // Sends a stream rather than a file, so the file and time arguments are null.
        val size = if (uri != null) this.fileSize(uri) else 0L
        shareFileCoroutine(null, null, payload, fileName, size, contentType, false)
    }

    private suspend fun resolveImageFile(): File? {
        // From API 24 the camera URI is a FileProvider content URI, so its name is looked up on
        // disk; earlier versions use the URI path as a file path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ChatFileUtils.getFileFromDisk(ChatFileUtils.getFileNameFromUri(ChatStateStore.cameraImageUri))
        } else {
            val path = ChatStateStore.cameraImageUri.getPath()
            if (path != null) File(path) else null
        }
    }

    internal suspend fun unreadCount(): Int {
        return ZohoLiveChat.UnreadMessages.getCount()
    }

    private class MessageTimeComparator : Comparator<Message> {
        override fun compare(first: Message?, second: Message?): Int {
            // The arguments are swapped to give a descending order; compareValues puts null first,
            // so after the swap null times sort last.
            return compareValues(second?.serverTime, first?.serverTime)
        }
    }

    /** Sends the typed text through validateAndSendMessageCoroutine, unless the box is empty or the device is offline. */
    private suspend fun sendTypedMessage() {
        // Trimming means whitespace-only input is ignored.
        val text = chatViewHolder.messageEditText.text.toString().trim()
        if (text.isEmpty()) return
        // The three Ref holders let the callee read or replace the send flag, message and error;
        // sending starts allowed only when the device is connected.
        val sendAllowed = Ref.BooleanRef().apply { element = DeviceConfig.isConnected() }
        val errorMsg = Ref.ObjectRef<String?>().apply { element = getString(R.string.livechat_no_network) }
        val message = Ref.ObjectRef<String?>().apply { element = text }
        // The flag passed is true when suggestions are present.
        validateAndSendMessageCoroutine(this, sendAllowed, ChatStateStore.getSuggestions() != null, message, errorMsg)
    }

    /** The visitor's outgoing text message for the chat. */
    internal fun createMessage(chat: SalesIQChat?, text: String?): Message? {
        // Returns null without a chat, so sendTextMessage then does nothing.
        chat ?: return null
        // One timestamp is used for the id, server time and client time, so two messages made in
        // the same millisecond share an id.
        val time = TimeUtil.getCurrentTime()
        return Message(
            time.toString(), chat.chid, text, Message.MessageType.Text, ResourceStore.getInstance(requireActivity().application).getCurrentUserId(),
            serverTime = time, clientTime = time, status = Message.d_2.Sending,
        )
    }

    internal fun showChatStatusMessage(department: String, isSameDepartment: Boolean, sentMessageTime: Long?) {
        toolbar?.let { ToolbarUtil.setSubtitle(it, getString(R.string.livechat_connecting_to, department)) }
    }

    /** Sends the visitor's text to the chat. */
    internal fun sendTextMessage(text: String) {
        val message = createMessage(currentChat, text) ?: return
        // The local message id goes with the request, so the sent message can be matched with the
        // one created above.
        chatViewModel.sendMessage(
            currentChat?.convID, message.chatId!!, currentChat?.visitorid.orEmpty(), text, Message.MessageType.Text, message.id,
            null, null,
        )
    }

    /** Posts a prompt into the chat, before a session starts. */
    internal fun postPrompt(message: String, resId: Int) {
        val time = TimeUtil.getCurrentTime()
        // Saved only locally with status Sent, under "temp_chid" when there is no chat; the
        // resource id is stored next to the text.
        ChatStore.saveMessage(MessageEntity(currentChat?.chid ?: "temp_chid", time.toString(), message = message,
            type = Message.MessageType.Text.name, time = MessageEntity.Time(time), status = Message.d_2.Sent.name, messageStringResourceId = resId))
    }

    /**
     * use closes the cursor; a null cursor or empty result gives 0.
     */
    internal fun fileSize(uri: Uri): Long = requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L

    /**
     * Returns null for a null URI; the caller owns and must close the stream.
     */
    internal fun openInputStream(uri: Uri?): InputStream? = uri?.let { requireContext().contentResolver.openInputStream(it) }

    internal fun showDialogWithListener(onClick: (DialogInterface?, Int) -> Unit) {
        AlertDialog.Builder(requireActivity()).setMessage(R.string.fileSizeLimitExceeded).setPositiveButton(R.string.mobilisten_common_okay, onClick).show()
    }

    /** Starts the camera, writing the photo to a new file under ChatStateStore.cameraImageUri. */
    internal fun takePictureFor() {
        val file = ChatFileUtils.getFileFromDisk(ChatFileUtils.getFileName("photo.jpg", TimeUtil.getCurrentTime()))
        // The URI is kept in ChatStateStore because the code-1 branch reads it instead of the
        // result intent.
        ChatStateStore.cameraImageUri = FileProvider.getUriForFile(requireContext(), ChatFileUtils.AUTHORITY, file)
        // The result returns with request code 1, handled by the camera branch of
        // onActivityResultCoroutine.
        activity?.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, ChatStateStore.cameraImageUri), 1)
    }

    /** While a large file goes out, the input waits for it. */
    internal fun updateInputState() {
        // The input stays disabled until updateChatViews computes it again.
        chatViewHolder.messageEditText.isEnabled = false
        chatViewHolder.inputContainer.alpha = 0.5f
    }

    /** Shares the screenshot that the host app captured, once the visitor confirms it. */
    internal fun shareCapturedScreenshot() {
        // Does nothing unless a "screenshot.png" file exists on disk.
        val screenshot = ChatFileUtils.getFileFromDisk("screenshot.png").takeIf { it.exists() } ?: return
        lifecycleScope.launch {
            val time = TimeUtil.getCurrentTime()
            // The image is prepared off the main thread; a null file ends the coroutine with no
            // dialog.
            val (file, drawable) = withContext(Dispatchers.IO) { shareConfirmationImageCoroutine(screenshot.inputStream(), "screenshot.png", time) }
            file ?: return@launch
            // The drawable previews the image; OK shares the file as image/png with its current
            // length.
            AlertDialog.Builder(requireActivity()).setIcon(drawable).setMessage(R.string.shareFileQues)
                .setPositiveButton(R.string.mobilisten_common_okay) { _, _ ->
                    lifecycleScope.launch { shareFileCoroutine(file, time, null, file.name, file.length(), "image/png", false) }
                }.show()
        }
    }
}
