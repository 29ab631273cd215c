package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Fallback that createDefault returns for Messages when no id matches.
 */
class GeneralMessagesModule(
) : ModuleType(-1, StringRes.module_name_general_messages)
