/*
 * Declares the message search module with id 1065, using the messages name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class MessageSearchModule(
) : ModuleType(1065, R.string.module_name_messages)
