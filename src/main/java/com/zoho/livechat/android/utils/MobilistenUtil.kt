/*
 * Small helpers that reach the running application through MobilistenInitProvider: they show a
 * toast, find a URI's MIME type, and check whether the default locale lays text out right to left.
 */
package com.zoho.livechat.android.utils

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale

object MobilistenUtil {
    @JvmStatic
    fun showToast(message: String, duration: Int) {
        MobilistenInitProvider.application()?.let { Toast.makeText(it, message, duration).show() }
    }

    object Files {
        @JvmStatic
        fun getMimeType(uri: Uri?): String? = uri?.let {
            // The content resolver's type is used first. Only when it gives null, or no
            // application exists, is the type guessed from the URI's file extension.
            MobilistenInitProvider.application()?.contentResolver?.getType(it)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(it.toString()))
        }
    }

    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
