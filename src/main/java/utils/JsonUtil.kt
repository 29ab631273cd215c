package utils

import com.google.gson.Gson

object JsonUtil {
    /** Null for null or unreadable JSON. */
    fun <T> fromJson(gson: Gson, json: String?, type: Class<T>): T? = json?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }
}
