package utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtil {
    /** Not null, and not a blank or "null" text. */
    @JvmStatic
    fun isValid(value: Any?): Boolean = value != null && value.toString().isNotBlank() && value.toString() != "null"

    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value.isNotNull()

    @JvmStatic
    fun isNull(value: Any?): Boolean = value.isNull()

    /** 0 for a missing or unreadable number. */
    @JvmStatic
    fun parseLong(value: String?): Long = value?.trim()?.toLongOrNull() ?: 0L

    @JvmStatic
    fun parseInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    @JvmStatic
    fun toLongOrDefault(value: String?, default: Long): Long = value?.toLongOrDefault(default) ?: default

    /** The time of day, e.g. "09:41 AM". */
    @JvmStatic
    fun formatTime(time: Long): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(time)
}
