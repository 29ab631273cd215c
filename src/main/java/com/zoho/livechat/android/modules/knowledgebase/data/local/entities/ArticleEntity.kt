package com.zoho.livechat.android.modules.knowledgebase.data.local.entities

/** A stored article with its title and content per language code. */
data class ArticleEntity(
    val id: String,
    val categoryId: String?,
    val texts: Map<String, ArticleText>,
    val relatedIds: List<String> = emptyList(),
)

data class ArticleText(val title: String?, val content: String?)

data class CategoryEntity(
    val id: String,
    val title: String?,
    val articlesCount: Int,
    val subCategoriesCount: Int,
)
