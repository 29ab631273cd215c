package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatFragment.onBackPressedBadgeUpdate() {
    // Control returns here only after unreadCount has finished.
    val unreadCount = withContext(Dispatchers.IO) { unreadCount() }
    // The badge listener is notified only after the count is computed.
    LiveChatUtil.updateBadgeListener(unreadCount)
}
