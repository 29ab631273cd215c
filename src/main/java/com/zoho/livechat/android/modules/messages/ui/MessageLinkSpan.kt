package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import utils.DateUtil

internal class MessageLinkSpan(private val url: String, private val chatFragment: ChatFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Uses the theme colour when the fragment has a context and black otherwise. The underline
        // is always applied.
        if (DateUtil.isNotNull(chatFragment.context)) {
            ds.color = ColorUtils.getThemeColor(chatFragment.context)
        } else ds.color = Color.BLACK
        ds.isUnderlineText = true
    }
}
