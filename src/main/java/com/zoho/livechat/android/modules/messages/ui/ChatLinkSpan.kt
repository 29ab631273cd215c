package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import utils.DateUtil

internal class ChatLinkSpan(private val url: String, private val chatFragment: ChatFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)

        // The theme colour needs the fragment's context. When that is null, the link falls back to
        // black.
        ds.color = if (DateUtil.isNotNull(chatFragment.context)) {
            ColorUtils.getThemeColor(chatFragment.context)
        } else Color.BLACK

        ds.isUnderlineText = true
    }
}
