/*
 * Suspends while collecting the view model's categories flow into a CategoriesCollector.
 */
package knowledgebase.articles

internal class CategoriesCollectionJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.categories.collect(
            CategoriesCollector(fragment)
        )
    }
}
