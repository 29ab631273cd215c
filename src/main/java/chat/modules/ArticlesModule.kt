/*
 * Declares the articles module type with id -1 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class ArticlesModule(
) : ModuleType(-1, R.string.module_name_articles)
