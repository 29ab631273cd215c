/*
 * Checks that PreferenceStore writes reach the "resource_store" SharedPreferences file and survive
 * rebuilding both stores, and that each call answers an OperationResult instead of throwing. It
 * also round-trips an item, a JSON string and a map entry through the store.
 */
package app.prefs

import android.content.Context
import com.zoho.livechat.android.q_2
import database.ArticleDatabase
import mappers.toStorageKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preference.PreferenceKey
import result.OperationResult.Failure
import result.OperationResult.Success
import storage.ResourceStore

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    /** Drops the process-wide instances, so the next obtain builds the stores again over this test's application. */
    private fun rebuilt(): PreferenceStore {
        // Setting each class's static field named instance to null makes obtain build new stores.
        listOf(PreferenceStore::class.java, ResourceStore::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        return PreferenceStore.obtain(RuntimeEnvironment.getApplication())
    }

    @Test
    fun valuesOutliveTheStoreAndMemoryItemsRoundTrip() {
        var store = rebuilt()
        // Each key starts absent and answers the given default, then gets "v" plus its index; for
        // example, ResourceLanguage gets v0.
        PreferenceKey.entries.forEachIndexed { i, key ->
            assertEquals(Success(false), store.contains(key))
            assertEquals(Success("none"), store.getString(key, "none"))
            assertEquals(Success(Unit), store.putString(key, "v$i"))
        }
        assertEquals(Success(Unit), store.putBoolean(PreferenceKey.ArticlesSynced, true))
        assertEquals(Success(Unit), store.putInt(PreferenceKey.ArticlesPage, 3))
        assertEquals(Success(Unit), store.putLong(PreferenceKey.ArticlesSyncTime, 42L))

        store = rebuilt()
        assertEquals(Success("v0"), store.getString(PreferenceKey.ResourceLanguage, null))
        assertEquals(Success(true), store.contains(PreferenceKey.ArticlesPage))
        assertEquals(Success(true), store.getBoolean(PreferenceKey.ArticlesSynced, false))
        // ResourceLanguage holds a string, so reading it as a boolean fails inside runCatching and
        // comes back as Failure.
        assertTrue(store.getBoolean(PreferenceKey.ResourceLanguage, false) is Failure)
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("resource_store", Context.MODE_PRIVATE)
        // Reads the file directly under each key's toStorageKey name to confirm that the int and
        // the long were written.
        assertEquals(3, preferences.getInt(PreferenceKey.ArticlesPage.toStorageKey(), 0))
        assertEquals(42L, preferences.getLong(PreferenceKey.ArticlesSyncTime.toStorageKey(), 0))

        val item = q_2()
        assertEquals(Success(Unit), store.setItem(item))
        // assertSame checks that the stored item is the same object that was set.
        assertSame(item, (store.getItem() as Success).data)
        store.setJson("{\"a\":1}")
        assertEquals("{\"a\":1}", ArticleDatabase.getInstance().getJson())
        assertEquals(Success(Unit), store.putEntry("k", "v"))
        assertEquals("v", (store.getEntries() as Success).data["k"])
    }
}
