/*
 * Sends a picked file or recorded voice note as a chat message. The file is imageFile or, failing
 * that, one written out from the stream; with neither, nothing happens. Image dimensions and audio
 * or video duration are read from that file. A message is built and passed to
 * chatViewModel.sendMessage only when the current chat has chid, visitorid and rchatid. Files of
 * 50,000,000 bytes or more first refresh the input state on the main thread.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import attachments.AttachmentKind
import helpers.TimeUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatFileUtils
import utils.isNotNull
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.shareFileCoroutine(
    imageFile: File?,
    timestamp: Long?,
    stream: InputStream?,
    fileName: String?,
    size: Long,
    mimeType: String?,
    isVoiceNote: Boolean
) {
    var imageFile = imageFile
    var dimensions: Message.Attachment.Dimension? = null
    val time = timestamp ?: TimeUtil.getCurrentTime()
    // The stream is written to disk only when no file was given, and the file is named from
    // fileName and the resolved time.
    if (null == imageFile && stream.isNotNull()) imageFile = ChatFileUtils.writeImageToFile(stream!!, ChatFileUtils.getFileName(fileName, time))
    if (imageFile.isNotNull()) {
        // Image dimensions are only read for files up to 50,000,000 bytes
        if (size <= 50000000L && mimeType?.startsWith(
                "image"
            ) == true
        ) {
            val bmOptions = BitmapFactory.Options()
            // Only the bounds are decoded, so decodeFile fills outWidth and outHeight without
            // loading the pixels.
            bmOptions.inJustDecodeBounds = true
            bmOptions.inInputShareable = false
            bmOptions.inPurgeable = true
            bmOptions.inPreferredConfig = Bitmap.Config.ALPHA_8
            bmOptions.inDither = true
            BitmapFactory.decodeFile((imageFile as File).absolutePath, bmOptions)
            dimensions = ChatFileUtils.getDimensions(bmOptions.outWidth, bmOptions.outHeight)
        }
        var duration = -1L
        var formattedDuration: String? = null
        if (mimeType?.startsWith("video") == true || mimeType?.startsWith("audio") == true) {
            if (context.isNotNull()) {
                MediaMetadataRetriever().let {
                    it.setDataSource(context, Uri.fromFile(imageFile as File))
                    // A missing or non-numeric duration becomes -1, which leaves duration at -1
                    // and formattedDuration null.
                    val dur = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
                    if (dur != -1L) {
                        duration = dur
                        val end: Long
                        var secondsLeft: Long
                        val minutes: Long
                        // Turns milliseconds into mm:ss, e.g. 754000 ms gives end 754, minutes 12,
                        // secondsLeft 34, so "12:34", and 65000 ms gives "01:05"; minutes are not
                        // wrapped at 60.
                        end = dur / 1000
                        minutes = end / 60
                        secondsLeft = end % 60
                        formattedDuration = (if (minutes >= 10) "" else "0") + minutes.toString() + ":" + (if (secondsLeft < 10) "0" else "") + secondsLeft.toString()
                    }
                    it.release()
                }
            }
        }
        // Without chid, visitorid and rchatid nothing is sent; rchatid is checked here but not
        // passed on.
        if (currentChat?.chid.isNotNull() && currentChat?.visitorid.isNotNull() && currentChat?.rchatid.isNotNull()) {
            val convId = currentChat?.convID
            val chid = currentChat?.chid!!
            val visitorId = currentChat?.visitorid!!
            // The type follows the mime prefix, e.g. "video/mp4" gives Video, while a null or
            // unknown mime type gives File.
            val type = when {
                null != mimeType && mimeType.startsWith("image") -> Message.MessageType.Image
                mimeType?.startsWith("video") == true -> Message.MessageType.Video
                mimeType?.startsWith("audio") == true -> Message.MessageType.Audio
                else -> Message.MessageType.File
            }
            val mesgTime = time.toString()
            val attachment = Message.Attachment(
                fileType = mimeType, size = size, fileName = fileName, url = (imageFile as File).absolutePath, dimensions = dimensions
            )
            val extras = Message.Extras(
                localFilePath = (imageFile as File).absolutePath, duration = duration, formattedDuration = formattedDuration,
                attachmentKind = if (isVoiceNote) AttachmentKind.VoiceNote else AttachmentKind.Attachment, largeFileName = (imageFile as File).name,
                localFileSize = size
            )
            // At exactly 50,000,000 bytes a file both has its dimensions read above and is flagged
            // as large here.
            val isLargeFile = size >= 50000000L
            if (isLargeFile) {
                // The input-state refresh runs on the main dispatcher and finishes before
                // sendMessage is called.
                withContext(Dispatchers.Main) {
                    shareFileUpdateCoroutine()
                }
            }
            chatViewModel.sendMessage(
                convId, chid, visitorId, null, type, mesgTime, attachment, extras, file = imageFile, isLargeFile = isLargeFile
            )
        }
    }
}
