/*
 * Hands a local file to other apps, either through a share chooser with a FileProvider content URI
 * or by copying it into the shared pictures collection. MIME types come from the name's extension.
 */
package files

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.zoho.livechat.android.utils.ChatFileUtils
import java.io.File

object FileUtil {
    /** Starts a share chooser for the file; extension is like ".jpg". */
    fun shareFile(context: Context, extension: String, title: String? = null, file: File?) {
        file ?: return
        val send = Intent(Intent.ACTION_SEND).setType(mimeType(extension))
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, ChatFileUtils.AUTHORITY, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an activity.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Copies the file into the pictures collection. */
    fun saveFile(context: Context, title: String? = null, fileName: String, file: File?) {
        file ?: return
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType(fileName))
            // The item goes into the Pictures directory whatever the file's type; RELATIVE_PATH is
            // a MediaStore column available from Android 10.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // Copies the bytes from the file into the new media item; use closes both streams.
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    /**
     * For example, "photo.PNG" gives "png" and then image/png. A name without a dot is used whole
     * as the extension.
     */
    private fun mimeType(name: String) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase()) ?: "image/*"
}
