/*
 * Draws a span as underlined text in the host activity's theme color and opens its link through
 * LiveChatUtil when tapped; the color is read at each redraw.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil

class LinkClickableSpan(
    private val link: String,
    private val fragment: ChatFragment
) : ClickableSpan() {

    override fun onClick(widget: View) {
        LiveChatUtil.openUrl(link)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = ColorUtils.getThemeColor(fragment.activity)
        ds.isUnderlineText = true
    }
}
