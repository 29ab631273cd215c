package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Fallback that createDefault returns for KnowledgeBase when no id matches.
 */
class ArticlesModule(
) : ModuleType(-1, StringRes.module_name_articles)
