package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil

class PlainLinkSpan(private val url: String) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    /**
     * Draws the same way as PlainUrlSpan: super's defaults first, then black and underlined
     * regardless of theme.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = true
    }
}
