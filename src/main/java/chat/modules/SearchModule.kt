/*
 * Declares the search module type with id 6075 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class SearchModule(
) : ModuleType(
    6075,
    R.string.module_name_search
)
