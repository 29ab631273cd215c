package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * create never yields this class, and its label is shared with KbSearchModule.
 */
class KbPreviewModule(
) : ModuleType(18009, StringRes.module_name_kb_search)
