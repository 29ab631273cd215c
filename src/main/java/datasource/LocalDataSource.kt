/*
 * Contract for local key-value storage addressed by PreferenceKey, plus a cached item, a JSON
 * string and an entry map. Every operation returns its outcome wrapped in an OperationResult.
 */
package datasource

import com.zoho.livechat.android.q_2
import preference.PreferenceKey
import result.OperationResult

interface LocalDataSource {
    fun putInt(preferenceKey: PreferenceKey, value: Int): OperationResult<Unit>

    fun getString(preferenceKey: PreferenceKey, value: String?): OperationResult<String?>

    fun putString(preferenceKey: PreferenceKey, value: String): OperationResult<Unit>

    fun contains(preferenceKey: PreferenceKey): OperationResult<Boolean>

    fun putBoolean(preferenceKey: PreferenceKey, value: Boolean): OperationResult<Unit>

    fun getBoolean(preferenceKey: PreferenceKey, defaultValue: Boolean): OperationResult<Boolean>

    fun putLong(preferenceKey: PreferenceKey, value: Long): OperationResult<Unit>

    /**
     * setItem and setJson accept null, so clearing a cached value uses the same calls as setting
     * one.
     */
    fun setItem(item: q_2?): OperationResult<Unit>

    fun setJson(json: String?): OperationResult<Unit>

    fun getItem(): OperationResult<q_2?>

    fun getEntries(): OperationResult<MutableMap<String, String>>

    fun putEntry(key: String, value: String): OperationResult<Unit>
}
