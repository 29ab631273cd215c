/*
 * Most preference calls run inside runCatching and return an OperationResult, so a stored value of
 * the wrong type comes back as Failure instead of throwing. Articles, categories and the viewed
 * list live only in memory, in one MutableStateFlow snapshot that update replaces whole. Each
 * article query is a mapped view of that flow through select.
 */
package storage

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.CategoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import result.OperationResult
import result.toOperationResult

/** Key/value preferences over SharedPreferences, and the process-wide store of knowledge-base articles. */
class ResourceStore private constructor(application: Application) {
    /**
     * The data lives in the "resource_store" file, which PreferenceStoreTest also reads directly.
     */
    internal val preferences: SharedPreferences =
        application.getSharedPreferences("resource_store", Context.MODE_PRIVATE)

    /**
     * This is an immutable snapshot, and each change copies it, so collectors never see a
     * half-applied change.
     */
    private data class Articles(
        val articles: Map<String, ArticleEntity> = emptyMap(),
        val categories: List<CategoryEntity> = emptyList(),
        /** Viewed article ids, newest first, each with whether it was opened from search. */
        val viewed: List<Pair<String, Boolean>> = emptyList(),
    )

    private val state = MutableStateFlow(Articles())

    fun putInt(key: String, value: Int) = edit { putInt(key, value) }

    fun getString(key: String, value: String?) = runCatching { preferences.getString(key, value) }.toOperationResult()

    fun putString(key: String, value: String) = edit { putString(key, value) }

    fun contains(key: String) = runCatching { preferences.contains(key) }.toOperationResult()

    fun putBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }

    fun getBoolean(key: String, default: Boolean) = runCatching { preferences.getBoolean(key, default) }.toOperationResult()

    fun putLong(key: String, value: Long) = edit { putLong(key, value) }

    /** The id under which the visitor's own messages are sent. */
    fun getCurrentUserId(): String? = preferences.getString("current_user_id", null)

    /**
     * The write is handed to disk by apply(), so Success means the in-memory edit went through,
     * not that it reached disk.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit): OperationResult<Unit> =
        runCatching { preferences.edit().apply(block).apply() }.toOperationResult()

    /** Adds the given articles, replacing stored ones with the same id. */
    fun saveArticles(articles: List<ArticleEntity>) =
        state.update { it.copy(articles = it.articles + articles.associateBy { article -> article.id }) }

    /**
     * Replaces the whole category list rather than merging it.
     */
    fun saveCategories(categories: List<CategoryEntity>) = state.update { it.copy(categories = categories) }

    /** Puts the article first among the recently viewed. */
    fun markViewed(id: String, fromSearch: Boolean) =
        state.update { it.copy(viewed = listOf(id to fromSearch) + it.viewed.filter { viewed -> viewed.first != id }) }

    fun getArticle(id: String): Flow<ArticleEntity?> = select { it.articles[id] }

    fun getArticleCategories(): Flow<List<CategoryEntity>> = select { it.categories }

    fun getArticles(): Flow<List<ArticleEntity>> = select { it.articles.values.toList() }

    /**
     * Keeps the viewed order and skips ids whose article is not stored.
     */
    fun getRecentlyViewedArticles(): Flow<List<ArticleEntity>> =
        select { stored -> stored.viewed.mapNotNull { stored.articles[it.first] } }

    fun getRecentlyViewedArticlesFromSearch(): Flow<List<ArticleEntity>> =
        select { stored -> stored.viewed.filter { it.second }.mapNotNull { stored.articles[it.first] } }

    /**
     * An unknown article, or one without related ids, gives an empty list, and related ids that
     * are not stored are skipped.
     */
    fun getRelatedArticles(articleId: String): Flow<List<ArticleEntity>> =
        select { stored -> stored.articles[articleId]?.relatedIds.orEmpty().mapNotNull { stored.articles[it] } }

    /**
     * distinctUntilChanged stops re-emission when only another part of the snapshot changes; for
     * example, saving categories does not re-emit getArticles.
     */
    private fun <T> select(block: (Articles) -> T): Flow<T> = state.map(block).distinctUntilChanged()

    companion object {
        @Volatile
        private var instance: ResourceStore? = null

        // Uses double-checked locking, so later calls ignore their argument and return the first
        // instance.
        fun getInstance(application: Application): ResourceStore =
            instance ?: synchronized(this) { instance ?: ResourceStore(application).also { instance = it } }
    }
}
