package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Messages group.
 */
class MessagesModule(
) : ModuleType(1066, StringRes.module_name_messages)
