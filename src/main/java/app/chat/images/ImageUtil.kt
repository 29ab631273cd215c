/*
 * Fetches an image with the shared ServerApi client on the IO scope, then sets it on the main
 * thread as a rounded drawable.
 */
package app.chat.images

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.chat.server.ServerApi
import app.coroutines.CoroutineScopes
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import prefs.PrefsUtil

object ImageUtil {
    /** Loads the image off the main thread and shows it with rounded corners, unless the view was given another URL meanwhile. */
    @JvmStatic
    fun loadRoundedImage(imageView: ImageView, url: String, radiusDp: Int) {
        // The tag marks the newest request, so a slower earlier download can't overwrite a newer
        // one.
        imageView.tag = url
        CoroutineScopes.ioScope.launch {
            // A thrown error is logged and gives null. A non-2xx reply, an empty body or
            // undecodable bytes also give null, and the coroutine ends without touching the view.
            val bitmap = runCatching {
                ServerApi.client.newCall(Request.Builder().url(url).build()).execute().use {
                    if (it.isSuccessful) it.body?.byteStream()?.let(BitmapFactory::decodeStream) else null
                }
            }.onFailure { LiveChatUtil.log(it) }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) {
                if (imageView.tag == url) {
                    imageView.setImageDrawable(RoundedBitmapDrawableFactory.create(imageView.resources, bitmap).apply { cornerRadius = PrefsUtil.dpToPx(radiusDp).toFloat() })
                }
            }
        }
    }
}
