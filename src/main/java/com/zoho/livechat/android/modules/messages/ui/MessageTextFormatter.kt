package com.zoho.livechat.android.modules.messages.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.widget.TextView

object MessageTextFormatter {
    /** Shows the text with each web address in it as a link that opens on a tap. */
    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?, isOutgoing: Boolean) {
        val spannable = SpannableString(text ?: "")
        val matcher = Patterns.WEB_URL.matcher(spannable)
        while (matcher.find()) {
            val url = matcher.group().let { if (it.contains("://")) it else "http://$it" }
            spannable.setSpan(PlainLinkSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
