/*
 * Declares the profile module type with id 6073 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class ProfileModule(
) : ModuleType(
    6073,
    R.string.module_name_profile
)
