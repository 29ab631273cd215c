/*
 * Declares the knowledge base default module with id 1017, the same id that ReviewModule uses.
 */
package chat.modules

import com.zoho.livechat.android.R

class KbDefaultModule(
) : ModuleType(
    1017,
    R.string.module_name_review
)
