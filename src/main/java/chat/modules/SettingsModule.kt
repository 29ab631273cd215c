package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class SettingsModule(
) : ModuleType(
    6077,
    StringRes.module_name_settings
)
