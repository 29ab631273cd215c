/*
 * Declares the general messages module type with id -1 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class GeneralMessagesModule(
) : ModuleType(-1, R.string.module_name_general_messages)
