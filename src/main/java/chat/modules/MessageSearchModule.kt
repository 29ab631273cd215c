package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched under Messages; shares its display string with the other message modules.
 */
class MessageSearchModule(
) : ModuleType(1065, StringRes.module_name_messages)
