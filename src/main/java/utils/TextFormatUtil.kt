package utils

import com.zoho.livechat.android.utils.LiveChatUtil

object TextFormatUtil {
    /** The message text with its HTML entities and tags resolved, keeping its line breaks. */
    fun formatText(text: String?): String? = text?.let { LiveChatUtil.unescapeHtml(it.replace("\n", "<br>"))?.trim() }
}
