/*
 * Both public calls go through fetch, which builds one GET from the base URL, the screen name and
 * a path, then parses the body with the shared Gson into an array. The list goes into the store
 * only when parsing succeeds, so a parse error or a null response leaves the store as it was.
 */
package remote

import app.chat.server.DomainUtil
import app.chat.server.ServerApi
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.CategoryEntity
import com.zoho.livechat.android.utils.LiveChatUtil
import java.net.URLEncoder
import serialization.GsonUtil
import storage.ResourceStore

/** Fetches the knowledge base from the chat server into the store; a failed call answers null. */
class ArticlesRemoteSource private constructor() {
    fun syncCategories(store: ResourceStore): List<CategoryEntity>? =
        fetch("categories", Array<CategoryEntity>::class.java)?.toList()?.also(store::saveCategories)

    /** All articles, or those of [ids] whose title holds [query]. */
    fun syncArticles(store: ResourceStore, ids: List<String>? = null, query: String? = null): List<ArticleEntity>? {
        // Each filter is added only when given, and with neither the path ends in a bare "?". For
        // example, ids [a, b] and query "x y" give ids=a,b&query=x+y.
        val params = listOfNotNull(ids?.let { "ids=" + it.joinToString(",") }, query?.let { "query=" + URLEncoder.encode(it, "UTF-8") })
        return fetch("articles?" + params.joinToString("&"), Array<ArticleEntity>::class.java)?.toList()?.also(store::saveArticles)
    }

    private fun <T> fetch(path: String, type: Class<T>): T? =
        ServerApi.get("${DomainUtil.getBaseUrl()}/visitor/v2/${LiveChatUtil.getScreenName()}/$path")
            ?.let { runCatching { GsonUtil.getGson().fromJson(it, type) }.getOrNull() }

    companion object {
        private val instance = ArticlesRemoteSource()

        fun getInstance(): ArticlesRemoteSource = instance
    }
}
