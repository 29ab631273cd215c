package com.zoho.livechat.android.provider

object b_2 {
    /** Where a notification came from. */
    enum class b_3 { WMS }
}
