/*
 * Every related articles emission triggers a fragment article refresh; the list contents are not
 * read.
 */
package knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector

internal class RelatedArticlesCollector(private val fragment: ArticlesFragment) :
    FlowCollector<List<SalesIQResource.Data>> {
    override suspend fun emit(value: List<SalesIQResource.Data>) {
        fragment.refreshArticles()
    }
}
