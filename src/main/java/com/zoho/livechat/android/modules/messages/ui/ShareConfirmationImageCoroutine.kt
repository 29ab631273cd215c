/*
 * Writes the image stream to a file named from the extension and time, then loads a drawable from
 * it; the drawable is null whenever no file was written.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.drawable.Drawable
import com.zoho.livechat.android.utils.ChatFileUtils
import java.io.File
import java.io.InputStream

internal fun shareConfirmationImageCoroutine(stream: InputStream, extension: String, time: Long): Pair<File?, Drawable?> {
    val file = ChatFileUtils.writeImageToFile(stream, ChatFileUtils.getFileName(extension, time))
    val drawable = if (file?.absolutePath != null) Drawable.createFromPath(file.absolutePath) else null
    return file to drawable
}
