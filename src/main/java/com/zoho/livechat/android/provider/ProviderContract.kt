/*
 * Each URI is one authority plus a table name, and ChatDataProvider reads that name back as the
 * URI's last path segment.
 */
package com.zoho.livechat.android.provider

import android.net.Uri

/** The URIs that ChatDataProvider serves, one table each. */
object ProviderContract {
    const val AUTHORITY = "com.zoho.livechat.android.provider.data"

    object PushNotifications {
        @JvmField val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/push_notifications")
    }

    object ConversationSyncer {
        @JvmField val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/conversation_syncer")
    }
}
