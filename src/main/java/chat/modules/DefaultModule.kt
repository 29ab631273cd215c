package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * create never returns this class, and its id -1 matches no mapped branch.
 */
class DefaultModule(
) : ModuleType(-1, StringRes.module_name_default)
