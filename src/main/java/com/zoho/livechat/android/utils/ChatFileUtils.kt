/*
 * Manages the chat's local files in the "chat" directory under the app's files directory. It
 * builds stored names by prefixing a time, resolves names to files there, copies streams in and
 * makes size-capped copies of photos. getFileFromDisk needs MobilistenInitProvider to have stored
 * the application, or it throws.
 */
package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.InputStream

/** The chat's files, kept in the app's files under "chat" and shared through the library's FileProvider. */
object ChatFileUtils {
    const val AUTHORITY = "com.zoho.livechat.android.files"
    private const val MAX_IMAGE_SIDE = 1600

    /**
     * For example, name "a.pdf" and time 1700 give "1700_a.pdf", and a null name gives
     * "1700_file".
     */
    @JvmStatic
    fun getFileName(name: String?, time: Long): String = "${time}_${name ?: "file"}"

    /**
     * Creates the directory when needed on each call; a null name resolves to the directory
     * itself.
     */
    @JvmStatic
    fun getFileFromDisk(name: String?): File = File(MobilistenInitProvider.application()!!.filesDir, "chat").apply { mkdirs() }.resolve(name.orEmpty())

    @JvmStatic
    fun getFileNameFromUri(uri: Uri?): String? = uri?.let {
        // For content URIs the provider is asked for the display name; for other URIs the last
        // path segment is used. An empty cursor or a null query result gives null.
        if (it.scheme == ContentResolver.SCHEME_CONTENT) {
            MobilistenInitProvider.application()?.contentResolver?.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } else it.lastPathSegment
    }

    /**
     * Any failure, including one from getFileFromDisk, returns null; use closes both streams.
     */
    @JvmStatic
    fun writeImageToFile(stream: InputStream, name: String): File? = runCatching {
        getFileFromDisk(name).also { file -> stream.use { input -> file.outputStream().use { input.copyTo(it) } } }
    }.getOrNull()

    /**
     * A zero or negative side means no dimension.
     */
    @JvmStatic
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension? =
        if (width > 0 && height > 0) Message.Attachment.Dimension(width, height) else null

    /** A copy of the photo under the given name, scaled down when a side exceeds 1600 px. */
    @JvmStatic
    fun checkImageDimension(file: File?, name: String): File? {
        val source = file?.takeIf { it.exists() } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        // For example, 4000x3000 gives a scale of 2.5 and a 1600x1200 copy, while 1200x900 gives
        // 0.75 and a plain copy. A failed bounds decode leaves sizes of -1, so the scale is
        // negative and the file is copied.
        val scale = maxOf(bounds.outWidth, bounds.outHeight).toFloat() / MAX_IMAGE_SIDE
        val target = getFileFromDisk(name)
        if (scale <= 1f) return source.copyTo(target, overwrite = true)
        // If the full decode fails, the original is copied instead, with no scaling.
        val bitmap = BitmapFactory.decodeFile(source.absolutePath) ?: return source.copyTo(target, overwrite = true)
        Bitmap.createScaledBitmap(bitmap, (bounds.outWidth / scale).toInt(), (bounds.outHeight / scale).toInt(), true)
            .compress(Bitmap.CompressFormat.JPEG, 90, target.outputStream())
        return target
    }
}
