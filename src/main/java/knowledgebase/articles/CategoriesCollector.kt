package knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector
import utils.isNotNull

internal class CategoriesCollector(private val fragment: ArticlesFragment) :
    FlowCollector<List<SalesIQResource.Category>?> {
    override suspend fun emit(value: List<SalesIQResource.Category>?) {
        // hasEntries comes from dataSyncState, not from the emitted categories.
        fragment.setHasEntries(fragment.viewModel.dataSyncState.value.isNotNull())
        value?.let {
            // A null list skips this; on first load, before page 1, the empty state is shown
            // while there are no categories.
            if (fragment.isFirstLoad() && fragment.viewModel.currentPage < 1)
                fragment.viewModel.setShowEmptyState(it.isEmpty())
            fragment.updateEmptyState()
        }
    }
}
