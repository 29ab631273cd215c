package com.zoho.livechat.android.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.R

object ColorUtils {
    /** The colour that the context's theme gives the attribute. */
    @JvmStatic
    fun getColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** The library theme's accent colour; black without a context. */
    @JvmStatic
    fun getThemeColor(context: Context?): Int = context?.let { getColor(it, R.attr.accentColor) } ?: Color.BLACK

    /** "DARK" in night mode, else "LIGHT". */
    @JvmStatic
    fun getTheme(context: Context): String? =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "DARK" else "LIGHT"
}
