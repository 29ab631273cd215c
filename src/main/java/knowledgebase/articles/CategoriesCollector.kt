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
            // A null list skips this; empty state is shown only on first load, before page 1, with
            // categories.
            if (fragment.isFirstLoad() && fragment.viewModel.currentPage < 1 && it.isNotEmpty())
                fragment.viewModel.setShowEmptyState(true)
            fragment.updateEmptyState()
        }
    }
}
