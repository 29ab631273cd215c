package utils

object DateUtil {
    /** Not null, and not a blank or "null" text. */
    @JvmStatic
    fun isValid(value: Any?): Boolean = value != null && value.toString().isNotBlank() && value.toString() != "null"
}
