package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class ArticleModule(
) : ModuleType(
    6119,
    StringRes.module_name_article
)
