package app.prefs

import android.app.Application

import com.zoho.livechat.android.q_2

import database.ArticleDatabase

import datasource.LocalDataSource

import mappers.toStorageKey

import preference.PreferenceKey

import result.OperationResult
import result.toOperationResult

import storage.ResourceStore

/**
 * One shared instance per process, reached only through Factory.obtain since the constructor is
 * private.
 */
class PreferenceStore private constructor(application: Application) : LocalDataSource {
  companion object Factory {
    /**
     * A private lock, so no outside code can synchronize on it and stall creation.
     */
    private val lock = Any()
    @Volatile
    private var instance: PreferenceStore? = null

    /**
     * Obtain the shared [PreferenceStore] instance, creating it on first use.
     */
    fun obtain(application: Application): PreferenceStore {
      // The volatile field is read once into a local, so calls after creation skip the lock.
      var localInstance = instance
      if (localInstance == null) {
        synchronized(lock) {
          // Another thread may have created the instance while this one waited for the lock.
          if (instance == null) {
            // Only the first caller's application is kept; later arguments are ignored.
            instance = PreferenceStore(application)
          }
          localInstance = instance
        }
      }
      // Non-null here: either it was read non-null or it was assigned under the lock.
      return localInstance!!
    }
  }

  /**
   * Both stores are resolved on first use, not at construction. In-memory calls below run inside
   * runCatching, so their failures come back as an OperationResult instead of throwing.
   */
  private val memoryStore by lazy { ArticleDatabase.getInstance() }
  private val storage by lazy { ResourceStore.getInstance(application) }

  /**
   * Write the Integer [value] to the preference identified by [preferenceKey].
   */
  override fun putInt(
    preferenceKey: PreferenceKey,
    value: Int
  ) = storage.putInt(preferenceKey.toStorageKey(), value)

  /**
   * Read the String from the preference identified by [preferenceKey], falling back to [value].
   */
  override fun getString(
    preferenceKey: PreferenceKey,
    value: String?
  ) = storage.getString(key = preferenceKey.toStorageKey(), value = value)

  /**
   * Write the String [value] to the preference identified by [preferenceKey].
   */
  override fun putString(
    preferenceKey: PreferenceKey,
    value: String
  ) = storage.putString(preferenceKey.toStorageKey(), value)

  /**
   * Check whether the preference identified by [preferenceKey] is stored.
   */
  override fun contains(preferenceKey: PreferenceKey) = storage.contains(key = preferenceKey.toStorageKey())

  /**
   * Write the Boolean [value] to the preference identified by [preferenceKey].
   */
  override fun putBoolean(
    preferenceKey: PreferenceKey,
    value: Boolean
  ): OperationResult<Unit> = storage.putBoolean(preferenceKey.toStorageKey(), value)

  /**
   * Read the [Boolean] from the preference identified by [preferenceKey], falling back to
   * [defaultValue].
   */
  override fun getBoolean(
    preferenceKey: PreferenceKey,
    defaultValue: Boolean
  ) = storage.getBoolean(key = preferenceKey.toStorageKey(), default = defaultValue)

  /**
   * Write the Long [value] to the preference identified by [preferenceKey].
   */
  override fun putLong(
    preferenceKey: PreferenceKey,
    value: Long
  ) = storage.putLong(preferenceKey.toStorageKey(), value)

  /**
   * Set the cached item in the in-memory store.
   */
  override fun setItem(item: q_2?) = runCatching { memoryStore.setItem(item) }.toOperationResult()

  /**
   * Set the cached JSON in the in-memory store.
   */
  override fun setJson(json: String?) = runCatching { memoryStore.setJson(json) }.toOperationResult()

  /**
   * Return the cached item from the in-memory store.
   */
  override fun getItem() = runCatching { memoryStore.getItem() }.toOperationResult()

  /**
   * Return the in-memory entries.
   */
  override fun getEntries() = runCatching { memoryStore.getEntries() }.toOperationResult()

  /**
   * Put the [key]/[value] pair into the in-memory entries.
   */
  override fun putEntry(key: String, value: String) = runCatching { memoryStore.getEntries()[key] = value }.toOperationResult()
}
