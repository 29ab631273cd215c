/*
 * Declares the review module with id 1017, the same id KbDefaultModule uses.
 */
package chat.modules

import com.zoho.livechat.android.R

class ReviewModule(
) : ModuleType(
    1017,
    R.string.module_name_review
)
