/*
 * Runs related article collection only while the fragment is resumed, cancelling it on leaving
 * that state and restarting it on return.
 */
package knowledgebase.articles

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal class RelatedArticlesLifecycleJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            RelatedArticlesCollectionJob(fragment)()
        }
    }
}
