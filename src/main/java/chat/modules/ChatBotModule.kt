package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class ChatBotModule(
) : ModuleType(
    6074,
    StringRes.module_name_chat_bot
)
