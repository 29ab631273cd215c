package com.zoho.livechat.android.utils

import android.text.TextUtils
import android.view.View
import java.util.Locale

object MobilistenUtil {
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
