package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class VisitorModule(
) : ModuleType(
    6130,
    StringRes.module_name_visitor
)
