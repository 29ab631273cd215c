/*
 * UI types; only Resource carries data: an article's id, title and content.
 */
package com.zoho.livechat.android.modules.knowledgebase.ui.entities

data class Resource(val id: String, val title: String?, val content: String?)

class ResourceCategory

class ResourceDepartment
