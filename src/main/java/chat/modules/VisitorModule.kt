/*
 * Declares the visitor module type with id 6130 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class VisitorModule(
) : ModuleType(
    6130,
    R.string.module_name_visitor
)
