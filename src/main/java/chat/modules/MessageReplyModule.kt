package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Messages group.
 */
class MessageReplyModule(
) : ModuleType(
    1028,
    StringRes.module_name_messages
)
