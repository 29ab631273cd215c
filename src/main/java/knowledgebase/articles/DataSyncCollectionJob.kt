/*
 * Suspends while collecting the view model's dataSync flow into a DataSyncCollector.
 */
package knowledgebase.articles

internal class DataSyncCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.dataSync.collect(
            DataSyncCollector(fragment)
        )
    }
}
