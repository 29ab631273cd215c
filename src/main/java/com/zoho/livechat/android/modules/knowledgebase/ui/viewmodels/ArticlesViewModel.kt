/*
 * Exposes the articles repository's flows as screen state and runs syncs from the remote source
 * into the resource store. Creating it starts one at once: categories, then page 1 of the
 * articles. Each outcome goes on its own StateFlow, so a failed call (isSynced false) can be told
 * from an empty answer (gotData false).
 */
package com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.knowledgebase.articles.ArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import remote.ArticlesRemoteSource
import storage.ResourceStore

/** The knowledge-base screen's state: stored articles and categories, and the outcome of each sync. */
class ArticlesViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    /** One sync outcome: whether the server answered, and whether it sent anything (null when it did not answer). */
    class DataSync(val isSynced: Boolean, val gotData: Boolean?)

    /**
     * A token with no data; only its arrival matters.
     */
    object RefreshEvent

    private val repository = ArticlesRepository(application)
    private val store = ResourceStore.getInstance(application)
    private val remote = ArticlesRemoteSource.getInstance()
    /**
     * Started eagerly, so the flows collect from construction and hold the latest value before any
     * screen subscribes.
     */
    val articles: StateFlow<List<SalesIQResource.Data>> = repository.getArticles().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Starts as null, telling "not loaded yet" from an empty list.
     */
    val categories: StateFlow<List<SalesIQResource.Category>?> = repository.getArticleCategories().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val recentlyViewed = repository.getRecentlyViewedArticles()
    val recentlyViewedChild = repository.getRecentlyViewedArticlesFromSearch()
    /**
     * With no "article_id" in the saved state, an empty id is passed.
     */
    val relatedArticles = repository.getRelatedArticles(handle.get<String>("article_id").orEmpty())
    /**
     * With a collector, one buffered slot lets tryEmit succeed. While that slot is full, tryEmit
     * returns false and the event is lost; with no collector, the event is dropped.
     */
    val refreshEvents = MutableSharedFlow<RefreshEvent>(extraBufferCapacity = 1)
    private val syncResult = MutableStateFlow<DataSync?>(null)
    val dataSync: StateFlow<DataSync?> = syncResult
    private val syncStateResult = MutableStateFlow<DataSync?>(null)
    val dataSyncState: StateFlow<DataSync?> = syncStateResult
    var currentPage = 0
        private set
    var emptyStateShown = false
        private set

    init {
        sync()
    }

    /** Fetches the categories, then the articles as page 1. */
    fun sync() {
        viewModelScope.launch {
            val syncedCategories = withContext(Dispatchers.IO) { remote.syncCategories(store) }
            // Null means the call failed; the article sync still runs after it.
            syncStateResult.value = DataSync(syncedCategories != null, syncedCategories?.isNotEmpty())
            syncArticles(null, null)
        }
    }

    fun fetchArticlesByIds(ids: List<String>, query: String?) {
        viewModelScope.launch { syncArticles(ids, query) }
    }

    private suspend fun syncArticles(ids: List<String>?, query: String?) {
        val syncedArticles = withContext(Dispatchers.IO) { remote.syncArticles(store, ids, query) }
        // Only an unfiltered, successful sync sets page 1. Fetches by ids or query leave the page
        // as it is.
        if (syncedArticles != null && ids == null) currentPage = 1
        syncResult.value = DataSync(syncedArticles != null, syncedArticles?.isNotEmpty())
    }

    fun setShowEmptyState(show: Boolean) {
        emptyStateShown = show
    }

    /** Asks the screen to update and sync again. */
    fun refresh() = refreshEvents.tryEmit(RefreshEvent)
}
