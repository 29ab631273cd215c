/*
 * Suspends while collecting the view model's dataSyncState flow into a DataSyncStateCollector.
 */
package knowledgebase.articles

internal class DataSyncStateCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.dataSyncState.collect(
            DataSyncStateCollector(fragment)
        )
    }
}
