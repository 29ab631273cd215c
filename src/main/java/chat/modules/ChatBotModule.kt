/*
 * Declares the chat bot module type with id 6074 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class ChatBotModule(
) : ModuleType(
    6074,
    R.string.module_name_chat_bot
)
