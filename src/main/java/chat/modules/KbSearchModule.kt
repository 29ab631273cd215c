/*
 * Declares the knowledge base search module type with id 18008 and its name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class KbSearchModule(
) : ModuleType(18008, R.string.module_name_kb_search)
