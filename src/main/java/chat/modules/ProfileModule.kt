package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class ProfileModule(
) : ModuleType(
    6073,
    StringRes.module_name_profile
)
