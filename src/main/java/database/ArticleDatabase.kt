/*
 * Keeps one q_2 item, one JSON string and a string map in memory for the process, shared through
 * one eagerly created instance.
 */
package database

import com.zoho.livechat.android.q_2
import java.util.concurrent.ConcurrentHashMap

/** Process-memory cache of one item, one JSON string and a string map. */
class ArticleDatabase private constructor() {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads; setting simply
     * replaces the old value.
     */
    @Volatile
    private var item: q_2? = null

    @Volatile
    private var json: String? = null

    private val entries: MutableMap<String, String> = ConcurrentHashMap()

    fun setItem(item: q_2?) {
        this.item = item
    }

    fun getItem(): q_2? = item

    fun setJson(json: String?) {
        this.json = json
    }

    fun getJson(): String? = json

    /**
     * Returns the live map, so callers' writes go straight into the cache; ConcurrentHashMap lets
     * several threads do that.
     */
    fun getEntries(): MutableMap<String, String> = entries

    companion object {
        private val instance = ArticleDatabase()

        fun getInstance(): ArticleDatabase = instance
    }
}
