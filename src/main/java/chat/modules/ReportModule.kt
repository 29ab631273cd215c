package chat.modules

import com.zoho.livechat.android.R.string as StringRes

/**
 * Matched by create only under the Conversations group.
 */
class ReportModule(
) : ModuleType(
    6150,
    StringRes.module_name_report
)
