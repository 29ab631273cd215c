/*
 * Caps a FlexboxLayout's width at maxWidth by tightening the width spec before Flexbox measures.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet
import com.google.android.flexbox.FlexboxLayout

/** A FlexboxLayout no wider than maxWidth (px; 0 for no limit). */
class MobilistenFlexboxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlexboxLayout(context, attrs) {
    var maxWidth = 0
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, with maxWidth 300, an EXACTLY 500 spec becomes AT_MOST 300, while EXACTLY
        // 200 passes through unchanged.
        val limited = maxWidth > 0 && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > maxWidth)
        super.onMeasure(if (limited) MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) else widthMeasureSpec, heightMeasureSpec)
    }
}
