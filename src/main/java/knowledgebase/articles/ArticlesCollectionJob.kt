/*
 * Suspends while collecting the view model's articles flow into an ArticlesListCollector.
 */
package knowledgebase.articles

internal class ArticlesCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.articles.collect(
            ArticlesListCollector(fragment)
        )
    }
}
