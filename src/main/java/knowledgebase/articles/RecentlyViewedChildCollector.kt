/*
 * Each recently viewed child emission only recomputes loading and refreshes articles; the list
 * itself is not read.
 */
package knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector
import utils.isNull

internal class RecentlyViewedChildCollector(private val fragment: ArticlesFragment) :
    FlowCollector<List<SalesIQResource.Data>> {
    override suspend fun emit(value: List<SalesIQResource.Data>) {
        // Loading stays on while the fragment has no recently viewed count.
        fragment.setLoading(fragment.getRecentlyViewedCount().isNull())
        fragment.refreshArticles()
    }
}
