/*
 * Seeds ResourceStore with three articles, one category and two viewed ids, and switches
 * SettingsStore to French. It then checks that the repository returns French titles, using the
 * English one where an article has no French text. Finally it collects recently viewed articles
 * while the language returns to English and b is viewed again, and expects exactly two emissions.
 */
package app.knowledgebase.articles

import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.ArticleText
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.CategoryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.SettingsStore
import storage.ResourceStore

@RunWith(RobolectricTestRunner::class)
class ArticlesRepositoryTest {
    /**
     * Each built article is in category c1, with en and fr texts titled id-en and id-fr.
     */
    private fun article(id: String, vararg related: String) = ArticleEntity(
        id, "c1", mapOf("en" to ArticleText("$id-en", "body"), "fr" to ArticleText("$id-fr", "corps")), related.toList()
    )

    @Test
    fun emitsArticlesInTheCurrentLanguageAndFollowsAChange() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val store = ResourceStore.getInstance(app)
        val settings = SettingsStore.getInstance()
        val repository = ArticlesRepository(app)
        // c has only English text and null in place of c1, so its title must fall back to c-en.
        store.saveArticles(listOf(article("a", "b"), article("b"), ArticleEntity("c", null, mapOf("en" to ArticleText("c-en", null)))))
        store.saveCategories(listOf(CategoryEntity("c1", "Start", 2, 1)))
        store.markViewed("b", fromSearch = false)
        // a is viewed last, so it comes first, and only a was opened from search.
        store.markViewed("a", fromSearch = true)
        settings.setResourceLanguage("fr")

        assertEquals("a-fr", repository.getArticle("a").first()!!.title)
        assertNull(repository.getArticle("missing").first())
        assertEquals("a-fr", repository.getSingleForApi("a").first()!!.title)
        assertNull(repository.getSingleForApi("missing").first())
        assertEquals(listOf("a-fr", "b-fr", "c-en"), repository.getArticles().first().map { it.title })
        assertEquals(listOf("a-fr", "b-fr"), repository.getRecentlyViewedArticles().first().map { it.title })
        assertEquals(listOf("a-fr"), repository.getRecentlyViewedArticlesFromSearch().first().map { it.title })
        val related = repository.getRelatedArticles("a").first().single()
        // b is a's only related article, and it is flagged isRelated.
        assertEquals("b-fr" to true, related.title to related.isRelated)
        assertEquals("Start", repository.getArticleCategories().first().single().title)

        val emissions = async { repository.getRecentlyViewedArticles().take(2).toList() }
        // yield lets the async collector start and receive the French list before the changes
        // below.
        yield()
        settings.setResourceLanguage("en")
        store.markViewed("b", fromSearch = false)
        // The first emission is the French list; the second, after both changes, is in English
        // with b moved to the front.
        assertEquals(listOf(listOf("a-fr", "b-fr"), listOf("b-en", "a-en")), emissions.await().map { it.map { d -> d.title } })
    }
}
