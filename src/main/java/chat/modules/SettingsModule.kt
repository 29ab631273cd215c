/*
 * Declares the settings module type with id 6077 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class SettingsModule(
) : ModuleType(
    6077,
    R.string.module_name_settings
)
