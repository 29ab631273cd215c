package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.R.string as StringRes
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatFileUtils
import com.zoho.livechat.android.utils.ChatStateStore
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionHelper
import timing.TimeUtil
import base.BaseFragment
import common.DateUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

/**
 * [ChatFragment] is the class where all chat related methods are written.
 *
 */
class ChatFragment : BaseFragment() {
    private suspend fun onActivityResultCoroutine(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // result of the camera capture
            1 -> if (resultCode == Activity.RESULT_OK) {
                if (DateUtil.isNotNull(ChatStateStore.cameraImageUri)) {
                    val activity = activity
                    if (activity != null) {
                        val resolver: ContentResolver? = activity.contentResolver
                        // Tells observers of the camera URI that its content changed before the
                        // file is read.
                        resolver?.notifyChange(ChatStateStore.cameraImageUri, null)
                    }
                    val fileNew = withContext(Dispatchers.IO) { resolveImageFile() }
                    // Makes the new photo known to the media store. The scan result is ignored.
                    MediaScannerConnection.scanFile(context, arrayOf(fileNew?.absolutePath), null) { path, uri -> }
                    try {
                        val contentType = MobilistenUtil.Files.getMimeType(ChatStateStore.cameraImageUri)
                        val tempTime = TimeUtil.getCurrentTime()
                        val fileName = fileNew?.getName()
                        var image: File? = null
                        var fileSize = 0L
                        withContext(Dispatchers.IO) {
                            // This may return a different file than fileNew, named from the
                            // original name and tempTime. Its length, not the capture's, is what
                            // gets sent.
                            image = ChatFileUtils.checkImageDimension(fileNew, ChatFileUtils.getFileName(fileName, tempTime))
                            fileSize = image?.length() ?: 0L
                        }
                        try {
                            // The limit is 50 * 1000 * 1000 = 50,000,000 bytes. It is checked
                            // against the file after the dimension check, not against the raw
                            // capture.
                            if (fileSize < (50 * 1000 * 1000)) {
                                // The file is sent only for an existing chat whose status is
                                // neither 7 nor 6. Otherwise the share-file prompt is posted and a
                                // session is started instead.
                                val chat: SalesIQChat? = getCurrentChat()
                                if (chat == null) {
                                    val reqMsg = getString(StringRes.shareFileQues)
                                    updateChatState(reqMsg, StringRes.shareFileQues)
                                    initChatSession()
                                    onRefreshMessages()
                                } else if (chat.status == 7) {
                                    refreshMessageState(getString(StringRes.shareFileQues), StringRes.shareFileQues)
                                    initChatSession()
                                    onRefreshMessages()
                                } else if (getCurrentChat()?.status == 6) {
                                    forwardS6(getString(StringRes.shareFileQues), StringRes.shareFileQues)
                                    initChatSession()
                                    onRefreshMessages()
                                } else {
                                    onRefreshMessages()
                                    sendFileMessage(null, image, contentType, fileSize, fileName, tempTime, false)
                                }
                            } else {
                                image?.delete()
                                Toast.makeText(
                                    ZohoLiveChat.getApplicationManager()?.getContext(),
                                    StringRes.fileSizeLimitExceeded,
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
                // Size lookup and stream opening run off the main thread. The upload and the
                // dialog switch back to Main.
                withContext(Dispatchers.IO) {
                    val uri = data?.getData()
                    val contentType = MobilistenUtil.Files.getMimeType(uri)
                    val fileName = ChatFileUtils.getFileNameFromUri(uri)

                    try {
                        val size = if (uri != null) fileSize(uri) else 0L
                        // The size must be above zero and below 50,000,000 bytes (decimal MB). A
                        // null URI or an unknown size gives 0, so the file is refused and the
                        // dialog is shown.
                        val isFileSizeInSafeLimit = size > 0 && size < 50 * 1000 * 1000
                        if (isFileSizeInSafeLimit) {
                            val payload = openInputStream(uri)
                            withContext(Dispatchers.Main) { uploadFile(fileName, contentType, payload, uri) }
                        } else {
                            withContext(Dispatchers.Main) {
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
                val intent = Intent("android.intent.action.GET_CONTENT")
                intent.setType("*/*")
                intent.addCategory("android.intent.category.OPENABLE")

                try {
                    // The chooser's result comes back with request code 0 and is handled in the
                    // file-chooser branch above.
                    activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                }
            }
            // take a picture once the camera permission is granted
            302 -> if (DateUtil.isNotNull(activity) && Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePictureFor()
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionHelper.requestPermission(Manifest.permission.CAMERA)
            }
        }
    }

    private suspend fun uploadFile(fileName: String?, contentType: String?, payload: InputStream?, uri: Uri?) {
        // The size is read again from the URI rather than passed in from the caller.
        val size = if (uri != null) this.fileSize(uri) else 0L
        uploadVoiceFile(fileName, contentType, payload, size)
    }

    private suspend fun resolveImageFile(): File? {
        // From API 24 the captured file is found on disk by the name taken from the camera URI.
        // Below 24 the URI's path is read directly as a file path.
        return if (Build.VERSION.SDK_INT >= 24) {
            ChatFileUtils.getFileFromDisk(ChatFileUtils.getFileNameFromUri(ChatStateStore.cameraImageUri))
        } else {
            val path = ChatStateStore.cameraImageUri.getPath()
            if (path != null) File(path) else null
        }
    }

    private suspend fun unreadCount(): Int {
        return ZohoLiveChat.UnreadMessages.getCount()
    }

    private class MessageTimeComparator : Comparator<Message> {
        override fun compare(first: Message?, second: Message?): Int {
            // Arguments are swapped, so the newest serverTime sorts first. compareValues ranks
            // null below any value, so messages without a serverTime go last.
            return compareValues(second?.serverTime, first?.serverTime)
        }
    }
}
