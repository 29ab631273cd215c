/*
 * Defines the contract for knowledge base resources: looking up, searching, syncing, updating,
 * bookmarking, deleting and rating resources and marking them viewed, plus article and category
 * queries and several settings flags. Every member wraps its outcome in MessageBatchResult, which
 * may be an ErrorResult like the one ModuleType's create extension reads. Members that return a
 * Flow are plain functions that hand back an observable stream. Members that do one-shot
 * operations are suspend functions and must be called from a coroutine.
 */
package knowledgebase.repository

import com.zoho.livechat.android.models.SalesIQArticle
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceCategory
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceDepartment
import kotlinx.coroutines.flow.Flow
import ml.MessageBatchResult
import om.ResourceQuery

internal interface ResourceRepository {
    val allResources: MessageBatchResult<List<SalesIQResource.Item>>

    fun observeResource(resourceId: String): MessageBatchResult<Flow<SalesIQResource.Data?>>

    suspend fun fetchResource(
        resourceId: String,
        forceRefresh: Boolean,
    ): MessageBatchResult<Resource?>

    /**
     * The wrapped Boolean is nullable, so a successful result can still carry no value; the same
     * holds for the next two flags.
     */
    val isAutoSyncEnabled: MessageBatchResult<Boolean?>

    val isNotificationEnabled: MessageBatchResult<Boolean?>

    val isDownloadEnabled: MessageBatchResult<Boolean?>

    /**
     * Here page and limit are Ints, unlike syncArticles and fetchResourceCategories, which pass
     * differently typed parameters under similar names.
     */
    suspend fun searchResources(
        deptId: String,
        categoryId: String,
        query: String,
        page: Int,
        limit: Int,
        forceRefresh: Boolean
    ): MessageBatchResult<List<Resource?>>

    suspend fun markResourceViewed(resourceId: String): MessageBatchResult<Unit?>

    suspend fun searchArticles(
        deptId: String,
        categoryId: String,
        query: String,
        page: Int,
        limit: Int,
    ): MessageBatchResult<List<SalesIQArticle?>?>

    val isReadOnly: MessageBatchResult<Boolean?>

    suspend fun deleteResource(resourceId: String): MessageBatchResult<Unit?>

    suspend fun submitFeedback(
        resourceId: String,
        feedback: String,
        like: Boolean,
    ): MessageBatchResult<Boolean?>

    /**
     * deptId and limit default to null, so callers may omit them. Here offset is a Boolean and
     * limit is a String.
     */
    suspend fun syncArticles(
        deptId: String? = null,
        categoryId: String,
        query: String,
        offset: Boolean,
        limit: String? = null,
    ): MessageBatchResult<Boolean?>

    suspend fun updateResource(
        resourceId: String,
        departmentId: String,
        query: ResourceQuery,
    ): MessageBatchResult<Unit?>

    suspend fun refreshResources(): MessageBatchResult<Unit?>

    fun observeResourceDetail(resourceId: String): MessageBatchResult<Flow<Resource>>

    suspend fun removeResource(resourceId: String): MessageBatchResult<Unit?>

    /**
     * Items in the emitted list are nullable, so collectors must skip or handle null entries.
     */
    fun observeResourcesByIds(
        resourceIds: List<String>,
        departmentId: String
    ): MessageBatchResult<Flow<List<SalesIQResource.Data?>>>

    fun observeResourcesByCategory(
        query: String,
        categoryId: String,
        forceRefresh: Boolean
    ): MessageBatchResult<Flow<List<SalesIQResource.Data?>>>

    val lastSyncToken: MessageBatchResult<String?>

    suspend fun setResourceBookmarked(
        resourceId: String,
        value: Boolean,
    ): MessageBatchResult<Boolean?>

    fun hasPendingChanges(): MessageBatchResult<Boolean?>

    /**
     * The result value, the Flow and the emitted list may each be null, and so may every item, so
     * each level needs a null check.
     */
    fun observeResourcesByDepartment(
        deptId: String,
        categoryId: String,
        query: String,
        forceRefresh: Boolean,
        offset: Boolean
    ): MessageBatchResult<Flow<List<SalesIQResource.Data?>?>?>

    val resourceDepartments: MessageBatchResult<List<ResourceDepartment?>?>

    /**
     * Only the Flow may be null here; its emitted list and items are non-null.
     */
    fun observeAllResourceData(): MessageBatchResult<Flow<List<SalesIQResource.Data>>?>

    /**
     * limit is a Boolean in this method, not a count.
     */
    suspend fun fetchResourceCategories(
        deptId: String,
        query: String,
        limit: Boolean,
    ): MessageBatchResult<List<ResourceCategory?>?>

    /**
     * Emits SalesIQResource.Entry items rather than the Data items that the other observe methods
     * return.
     */
    fun observeResourceSearchResults(
        deptId: String,
        categoryId: String,
        query: String,
    ): MessageBatchResult<Flow<List<SalesIQResource.Entry?>?>?>
}
