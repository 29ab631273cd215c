/*
 * Suspends while collecting the view model's recentlyViewed flow into a RecentlyViewedCollector.
 */
package knowledgebase.articles

internal class RecentlyViewedCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.recentlyViewed
            .collect(RecentlyViewedCollector(fragment))
    }
}
