/*
 * Wraps its children into rows, like words in a line of text. onMeasure and onLayout both run the
 * same flow pass, so measured size and placement agree. onMeasure keeps the widest row and the
 * total height, and onLayout places each child offset by the padding. GONE children take no space,
 * and no gap is added between children.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/** Lays its children out in rows, starting a new row where the next child no longer fits. */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // An UNSPECIFIED width never wraps, so all children sit in one row.
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var width = 0
        val height = flow(available) { child, x, _ -> width = max(width, x + child.measuredWidth) }
        // resolveSize limits the wanted size to what the parent's spec allows.
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec), resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Flows within the width actually given, which can differ from the width used during
        // measuring.
        flow(r - l - paddingLeft - paddingRight) { child, x, y ->
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
        }
    }

    /** Hands each visible child its left and top, row by row; returns the rows' height. */
    private fun flow(available: Int, place: (View, Int, Int) -> Unit): Int {
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i).takeIf { it.visibility != View.GONE } ?: continue
            // The x > 0 check keeps at least one child in each row, so a child wider than the row
            // sits alone and overflows. For example, with 100 px available and widths 60 and 50,
            // the second child starts a new row at y = 60's height.
            if (x > 0 && x + child.measuredWidth > available) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            place(child, x, y)
            x += child.measuredWidth
            rowHeight = max(rowHeight, child.measuredHeight)
        }
        // Adds the last row, because only a wrap adds a row's height to y.
        return y + rowHeight
    }
}
