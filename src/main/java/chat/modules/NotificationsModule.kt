package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched under Conversations; shares its display string with ArticleModule.
 */
class NotificationsModule(
) : ModuleType(
    6016,
    StringRes.module_name_article
)
