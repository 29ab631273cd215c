package app.knowledgebase.articles

import android.app.Application
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toCategories
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toData
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toDataList
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toDataListFlagged
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toResource
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import knowledgebase.KnowledgeBaseStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import remote.ArticlesRemoteSource
import storage.ResourceStore
import settings.SettingsStore

/**
 * Repository for accessing articles in the knowledge base.
 *
 * Stored article entities are mapped to their domain or UI form using the
 * current resource language.
 */
class ArticlesRepository(private val application: Application) {

    private val settingsStore: SettingsStore by lazy {
        SettingsStore.getInstance()
    }

    /**
     * Created on first use, not when the repository is built, and given the application passed to
     * the constructor.
     */
    private val resourceStore: ResourceStore by lazy {
        ResourceStore.getInstance(application)
    }

    private val knowledgeBaseStore: KnowledgeBaseStore by lazy {
        KnowledgeBaseStore.getInstance(application)
    }

    private val remoteSource: ArticlesRemoteSource by lazy {
        ArticlesRemoteSource.getInstance()
    }

    /**
     * Read from the settings store on every access, so each emission below is mapped with the
     * language set at that moment. A language change applies to later emissions only, not to
     * values already emitted.
     */
    private val currentLanguage: String
        get() = settingsStore.getResourceLanguage()

    /**
     * Returns a [Flow] emitting the article with the given [id].
     *
     * If the article is not found, it emits `null`.
     *
     * @return A [Flow] that emits the matching [SalesIQResource.Data] or null.
     */
    fun getArticle(id: String): Flow<SalesIQResource.Data?> {
        // A missing article emits null instead of failing the flow. The language is read inside
        // map, once per emission.
        return resourceStore.getArticle(id).map { article ->
            article?.toData(currentLanguage)
        }
    }

    /**
     * Returns a [Flow] emitting a list of all article categories.
     *
     * @return A [Flow] emitting a list of [SalesIQResource.Category].
     */
    fun getArticleCategories(): Flow<List<SalesIQResource.Category>> {
        // Categories are mapped without the resource language, unlike every article mapping here.
        return resourceStore.getArticleCategories().map {
            it.toCategories()
        }
    }

    /**
     * Returns a [Flow] emitting a list of all articles.
     *
     * @return A [Flow] emitting a list of [SalesIQResource.Data].
     */
    fun getArticles(): Flow<List<SalesIQResource.Data>> {
        return resourceStore.getArticles().map {
            it.toDataList(currentLanguage)
        }
    }

    /**
     * Returns a [Flow] emitting the recently viewed articles.
     */
    fun getRecentlyViewedArticles(): Flow<List<SalesIQResource.Data>> {
        return resourceStore.getRecentlyViewedArticles().map {
            it.toDataList(currentLanguage)
        }
    }

    /**
     * Returns a [Flow] emitting the articles recently viewed from search.
     */
    fun getRecentlyViewedArticlesFromSearch(): Flow<List<SalesIQResource.Data>> {
        return resourceStore.getRecentlyViewedArticlesFromSearch().map {
            it.toDataList(currentLanguage)
        }
    }

    /**
     * Returns a [Flow] emitting the articles related to the given [articleId].
     */
    fun getRelatedArticles(articleId: String): Flow<List<SalesIQResource.Data>> {
        return resourceStore.getRelatedArticles(articleId).map {
            it.toDataListFlagged(currentLanguage, true)
        }
    }

    /**
     * Returns a [Flow] emitting the article with the given [id] as a [Resource],
     * or `null` if it is not found.
     */
    fun getSingleForApi(id: String): Flow<Resource?> {
        // Same store query as getArticle, but mapped to the UI Resource form instead of domain
        // data. A missing article still emits null.
        return resourceStore.getArticle(id).map { article ->
            article?.toResource(currentLanguage)
        }
    }
}
