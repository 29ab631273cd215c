/*
 * Copies each dataSyncState emission onto the fragment's synced-state, has-entries and loading
 * flags and redraws the UI.
 */
package knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.FlowCollector
import utils.orFalse

internal class DataSyncStateCollector(private val fragment: ArticlesFragment) :
    FlowCollector<ArticlesViewModel.DataSync?> {
    override suspend fun emit(value: ArticlesViewModel.DataSync?) {
        // A null emission or a null isSynced counts as not synced.
        fragment.setSyncedState(value?.isSynced.orFalse())
        // Only an explicit gotData of false sets has-entries, with its own redraw; null skips it.
        if (value?.gotData == false) {
            fragment.setHasEntries(true)
            fragment.updateUi()
        }
        // Loading ends after every emission, null included.
        fragment.setLoading(false)
        fragment.updateUi()
    }
}
