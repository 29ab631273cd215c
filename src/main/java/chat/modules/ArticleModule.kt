/*
 * Declares the article module type with id 6119 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class ArticleModule(
) : ModuleType(
    6119,
    R.string.module_name_article
)
