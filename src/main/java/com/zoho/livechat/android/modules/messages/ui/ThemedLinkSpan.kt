package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import utils.DateUtil

internal class ThemedLinkSpan(private val url: String, chatFragment: ChatFragment) : ClickableSpan() {
    private var chatFragment: ChatFragment? = null

    init { this.chatFragment = chatFragment }

    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // chatFragment is set in init and never cleared in this class. Without a context, the link
        // falls back to black instead of the theme colour.
        if (DateUtil.isNotNull(chatFragment!!.context)) {
            ds.color = ColorUtils.getThemeColor(chatFragment!!.context)
        } else ds.color = Color.BLACK
        ds.isUnderlineText = true
    }
}
