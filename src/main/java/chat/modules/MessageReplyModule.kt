/*
 * Declares the message reply module with id 1028, using the messages name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class MessageReplyModule(
) : ModuleType(
    1028,
    R.string.module_name_messages
)
