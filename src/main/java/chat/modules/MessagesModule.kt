/*
 * Declares the messages module type with id 1066 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class MessagesModule(
) : ModuleType(1066, R.string.module_name_messages)
