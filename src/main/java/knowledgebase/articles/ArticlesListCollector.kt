/*
 * Handles each emitted article list by refetching those articles by id for the current query, then
 * updating the fragment's has-data flag and its list.
 */
package knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector
import utils.isNotNull

internal class ArticlesListCollector(private val fragment: ArticlesFragment) :
    FlowCollector<List<SalesIQResource.Data>> {
    override suspend fun emit(value: List<SalesIQResource.Data>) {
        // A null or empty query skips the fetch.
        if (!fragment.getQuery().isNullOrEmpty())
            fragment.viewModel.fetchArticlesByIds(value.map { it.id }, fragment.getQuery())
        // Has-data depends on whether dataSync holds a value, not on this list.
        fragment.setHasData(fragment.viewModel.dataSync.value.isNotNull())
        fragment.updateList()
    }
}
