package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Fallback that createDefault returns for Conversations when no id matches.
 */
class ConversationsModule(
) : ModuleType(-1, StringRes.module_name_conversations)
