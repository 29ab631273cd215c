/*
 * Builds filled GradientDrawable shapes in one color, either plain or with a corner radius and a
 * stroke outline.
 */
package com.zoho.livechat.android.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

/** Shape drawables; shape is a GradientDrawable shape (0 rectangle, 1 oval). */
object i0_2 {
    @JvmStatic
    fun c(shape: Int, @ColorInt color: Int): Drawable = GradientDrawable().apply {
        this.shape = shape
        setColor(color)
    }

    @JvmStatic
    fun d(shape: Int, @ColorInt color: Int, radius: Int, strokeWidth: Int, @ColorInt strokeColor: Int): Drawable = GradientDrawable().apply {
        this.shape = shape
        setColor(color)
        // The integer pixel radius becomes the float corner radius and applies to all corners
        // alike.
        cornerRadius = radius.toFloat()
        setStroke(strokeWidth, strokeColor)
    }
}
