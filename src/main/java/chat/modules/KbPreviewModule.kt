/*
 * Declares the knowledge base preview module with id 18009, using the kb search name resource.
 */
package chat.modules

import com.zoho.livechat.android.R

class KbPreviewModule(
) : ModuleType(18009, R.string.module_name_kb_search)
