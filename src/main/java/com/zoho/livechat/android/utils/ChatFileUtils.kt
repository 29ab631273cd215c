package com.zoho.livechat.android.utils

object ChatFileUtils {
    /** A local file name for a message's file, unique by the message's time. */
    @JvmStatic
    fun getFileName(name: String?, time: Long): String = "${time}_${name ?: "file"}"
}
