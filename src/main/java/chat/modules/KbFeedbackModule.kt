/*
 * Declares the knowledge base feedback module type with id 18013 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class KbFeedbackModule(
) : ModuleType(
    18013,
    R.string.module_name_kb_feedback
)
