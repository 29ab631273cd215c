package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the KnowledgeBase group.
 */
class KbFeedbackModule(
) : ModuleType(
    18013,
    StringRes.module_name_kb_feedback
)
