/*
 * Maps stored articles and categories to domain and UI types, picking each article's text by
 * language code.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper

import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.ArticleText
import com.zoho.livechat.android.modules.knowledgebase.data.local.entities.CategoryEntity
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource

/** The text in [language], else the first stored one. */
private fun ArticleEntity.textIn(language: String): ArticleText? = texts[language] ?: texts.values.firstOrNull()

/**
 * A missing language falls back to the first text in the map's iteration order, and with no texts
 * the title and content are null. For example, with only "en" stored, asking for "de" gives the
 * English text.
 */
fun ArticleEntity.toData(language: String, isRelated: Boolean = false): SalesIQResource.Data =
    textIn(language).let { SalesIQResource.Data(id, categoryId, it?.title, it?.content, isRelated) }

/**
 * Every item gets isRelated false.
 */
fun List<ArticleEntity>.toDataList(language: String): List<SalesIQResource.Data> = map { it.toData(language) }

/**
 * One isRelated flag applies to the whole list.
 */
fun List<ArticleEntity>.toDataListFlagged(language: String, isRelated: Boolean): List<SalesIQResource.Data> =
    map { it.toData(language, isRelated) }

fun List<CategoryEntity>.toCategories(): List<SalesIQResource.Category> =
    map { SalesIQResource.Category(it.id, it.title, it.articlesCount, it.subCategoriesCount) }

/**
 * The UI form drops the category id.
 */
fun ArticleEntity.toResource(language: String): Resource = textIn(language).let { Resource(id, it?.title, it?.content) }
