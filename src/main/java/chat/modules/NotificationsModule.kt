/*
 * Declares the notifications module with id 6016, using the article name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class NotificationsModule(
) : ModuleType(
    6016,
    R.string.module_name_article
)
