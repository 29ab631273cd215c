package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class SearchModule(
) : ModuleType(
    6075,
    StringRes.module_name_search
)
