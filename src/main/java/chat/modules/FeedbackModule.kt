/*
 * Declares the feedback module type with id 6045 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class FeedbackModule(
) : ModuleType(
    6045,
    R.string.module_name_feedback
)
