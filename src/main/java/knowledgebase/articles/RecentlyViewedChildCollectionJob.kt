/*
 * Suspends while collecting the view model's recentlyViewedChild flow into a
 * RecentlyViewedChildCollector.
 */
package knowledgebase.articles

internal class RecentlyViewedChildCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.recentlyViewedChild
            .collect(RecentlyViewedChildCollector(fragment))
    }
}
