/*
 * Declares the report module type with id 6150 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class ReportModule(
) : ModuleType(
    6150,
    R.string.module_name_report
)
