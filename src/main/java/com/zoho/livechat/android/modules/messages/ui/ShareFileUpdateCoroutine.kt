/*
 * Refreshes the fragment's input state; shareFileCoroutine calls it before sending large files.
 */
package com.zoho.livechat.android.modules.messages.ui

internal fun ChatFragment.shareFileUpdateCoroutine() {
    updateInputState()
}
