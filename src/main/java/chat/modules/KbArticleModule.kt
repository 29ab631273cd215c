/*
 * Declares the knowledge base article module type with id 1019 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class KbArticleModule(
) : ModuleType(
    1019,
    R.string.module_name_kb_article
)
