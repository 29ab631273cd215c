/*
 * Declares the internal knowledge base category module with id 6102, using the kb search name
 * resource.
 */
package chat.modules

import com.zoho.livechat.android.R

internal class KbCategoryModule(
) : ModuleType(6102, R.string.module_name_kb_search)
