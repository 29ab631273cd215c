/*
 * Deletes through the given resolver and returns the number of rows removed.
 */
package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.net.Uri

object ContentProviderHelper {
    fun delete(resolver: ContentResolver, uri: Uri, selection: String?, args: Array<String>?) = resolver.delete(uri, selection, args)
}
