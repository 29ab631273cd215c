package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * create never yields this class; its id is not mapped there.
 */
class KbSearchModule(
) : ModuleType(18008, StringRes.module_name_kb_search)
