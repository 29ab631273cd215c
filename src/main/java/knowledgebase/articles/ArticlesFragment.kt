/*
 * Shows the knowledge base as one RecyclerView of category cards followed by article rows, with
 * separate loading and empty views. Once its view exists, it launches eight coroutines in the view
 * lifecycle scope. Seven run job objects built with this fragment, and one collects refresh
 * events. The fragment offers setters for its visibility flags and update methods that redraw from
 * the view model. updateUi picks visibility from the flags and rebuilds the list. refreshArticles
 * records the recently viewed count and can force a sync first.
 */
package knowledgebase.articles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.chat.viewholders.CategoryViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The knowledge base: its categories as cards, then its articles; the "query" argument is the search text. */
class ArticlesFragment : Fragment(R.layout.fragment_articles) {
    /**
     * Scoped to the fragment, so the view model outlives a recreated view but not the fragment.
     */
    val viewModel: ArticlesViewModel by viewModels()
    /**
     * When null, tapping a category card does nothing.
     */
    var onCategoryClick: ((SalesIQResource.Category) -> Unit)? = null
    /**
     * Created with the fragment, so it outlives a recreated view and keeps its last items.
     */
    private val adapter = Adapter()
    private lateinit var listView: View
    private lateinit var emptyView: View
    private lateinit var loadingView: View
    /**
     * These four flags only decide list visibility in updateUi; any one of them being true shows
     * the list.
     */
    private var hasData = false
    private var hasEntries = false
    private var synced = false
    private var syncedState = false
    /**
     * Starts true, so the loader shows until setLoading(false).
     */
    private var loading = true
    /**
     * Null until refreshArticles has counted the recently viewed articles once.
     */
    private var recentlyViewedCount: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The lateinit views are assigned here. updateUi and updateEmptyState throw if called
        // before onViewCreated.
        listView = view.findViewById<RecyclerView>(R.id.siq_articles_list).also { it.adapter = adapter }
        emptyView = view.findViewById(R.id.siq_articles_empty)
        loadingView = view.findViewById(R.id.siq_articles_loading)
        val fragment = this
        // The view lifecycle scope cancels these coroutines when the view is destroyed.
        with(viewLifecycleOwner.lifecycleScope) {
            launch { ArticlesCollectionJob(fragment)() }
            launch { CategoriesCollectionJob(fragment)() }
            launch { DataSyncCollectionJob(fragment)() }
            launch { DataSyncStateCollectionJob(fragment)() }
            launch { RecentlyViewedCollectionJob(fragment)() }
            launch { RecentlyViewedChildCollectionJob(fragment)() }
            launch { RelatedArticlesLifecycleJob(fragment)() }
            // Refresh events are collected with a collector object rather than a job.
            launch { viewModel.refreshEvents.collect(RelatedArticlesRefreshCollector(fragment)) }
        }
    }

    /**
     * Null when there are no arguments or no "query" entry.
     */
    fun getQuery(): String? = arguments?.getString("query")

    fun setHasData(hasData: Boolean) {
        this.hasData = hasData
    }

    fun setHasEntries(hasEntries: Boolean) {
        this.hasEntries = hasEntries
    }

    fun setSynced(synced: Boolean) {
        this.synced = synced
    }

    fun setSyncedState(syncedState: Boolean) {
        this.syncedState = syncedState
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** True until the first articles sync has answered. */
    fun isFirstLoad(): Boolean = viewModel.dataSync.value == null

    fun getRecentlyViewedCount(): Int? = recentlyViewedCount

    fun updateList() {
        // Categories come first, then articles, and null categories count as none. For example, 2
        // categories and 3 articles give 5 rows, with rows 0 and 1 as cards.
        adapter.items = viewModel.categories.value.orEmpty() + viewModel.articles.value
        // Refreshes the whole list without diffing, so every row rebinds.
        adapter.notifyDataSetChanged()
    }

    fun updateEmptyState() {
        // Only the view model's flag decides this; the list view is left as it is.
        emptyView.isVisible = viewModel.emptyStateShown
    }

    /** The loader while loading; the list once a sync answered or gave a result. */
    fun updateUi() {
        loadingView.isVisible = loading
        // For example, before any sync and with no data, all four flags are false and the list is
        // hidden, while the loader may show.
        listView.isVisible = synced || syncedState || hasData || hasEntries
        updateList()
    }

    /** Counts the recently viewed articles and shows the list again; [forceRefresh] syncs with the server first. */
    suspend fun refreshArticles(forceRefresh: Boolean = false) {
        // first() suspends until recentlyViewed emits and reads only that one value.
        recentlyViewedCount = viewModel.recentlyViewed.first().size
        // The sync is called before the list is rebuilt, so the rebuild reads whatever the view
        // model holds afterwards.
        if (forceRefresh) viewModel.sync()
        updateList()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<SalesIQResource> = emptyList()

        override fun getItemCount() = items.size

        /**
         * Type 0 is a category card; every other item is a plain text row.
         */
        override fun getItemViewType(position: Int) = if (items[position] is SalesIQResource.Category) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // The lambda reads onCategoryClick at click time, so a listener set after the holder
            // was made still takes effect.
            if (viewType == 0) return CategoryViewHolder(inflater.inflate(R.layout.siq_item_category, parent, false)) { onCategoryClick?.invoke(it) }
            // Other rows use the platform's one-line list item, whose root view is a TextView.
            return object : RecyclerView.ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Any item that is not a category must be a SalesIQResource.Data, or the cast throws.
            if (holder is CategoryViewHolder) holder.bind(item as SalesIQResource.Category, position)
            else (holder.itemView as TextView).text = (item as SalesIQResource.Data).title
        }
    }
}
