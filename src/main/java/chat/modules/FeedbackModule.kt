package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class FeedbackModule(
) : ModuleType(
    6045,
    StringRes.module_name_feedback
)
