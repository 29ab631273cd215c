/*
 * Handles each refresh event by redrawing the fragment UI and then refreshing its articles with
 * forceRefresh set.
 */
package knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class RelatedArticlesRefreshCollector(private val fragment: ArticlesFragment) :
    FlowCollector<ArticlesViewModel.RefreshEvent> {
    override suspend fun emit(value: ArticlesViewModel.RefreshEvent) {
        // The redraw runs before the refresh.
        fragment.updateUi()
        fragment.refreshArticles(forceRefresh = true)
    }
}
