package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Same id and string as ReviewModule, but matched only under KnowledgeBase.
 */
class KbDefaultModule(
) : ModuleType(
    1017,
    StringRes.module_name_review
)
