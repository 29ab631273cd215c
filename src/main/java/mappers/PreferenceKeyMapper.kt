/*
 * Builds the storage key by lowercasing the key's name and prefixing it; for example, a key named
 * USER_ID gives preference_user_id.
 */
package mappers

import preference.PreferenceKey

fun PreferenceKey.toStorageKey(): String = "preference_" + name.lowercase()
