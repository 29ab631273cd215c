/*
 * Declares the default module type with id -1 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class DefaultModule(
) : ModuleType(-1, R.string.module_name_default)
