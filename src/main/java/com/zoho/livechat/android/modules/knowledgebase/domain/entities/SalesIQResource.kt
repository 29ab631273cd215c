package com.zoho.livechat.android.modules.knowledgebase.domain.entities

sealed class SalesIQResource {
    /** One article, its text in one language; [isRelated] marks it as related to an open article. */
    data class Data(
        val id: String,
        val categoryId: String?,
        val title: String?,
        val content: String?,
        val isRelated: Boolean = false,
    ) : SalesIQResource()

    data class Category(
        val id: String,
        val title: String?,
        val articlesCount: Int,
        val subCategoriesCount: Int,
    ) : SalesIQResource()

    class Item : SalesIQResource()

    class Entry : SalesIQResource()
}
