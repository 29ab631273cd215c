/*
 * Holds one Gson instance that each getGson caller shares.
 */
package serialization

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    fun getGson(): Gson = gson
}
