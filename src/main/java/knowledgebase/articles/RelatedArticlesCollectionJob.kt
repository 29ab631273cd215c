/*
 * Suspends while collecting the view model's relatedArticles flow into a RelatedArticlesCollector.
 */
package knowledgebase.articles

internal class RelatedArticlesCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.relatedArticles.collect(RelatedArticlesCollector(fragment))
    }
}
