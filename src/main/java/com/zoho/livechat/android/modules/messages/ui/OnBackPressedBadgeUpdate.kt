package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.f1_2
import kotlinx.coroutines.withContext

suspend fun ChatFragment.onBackPressedBadgeUpdate() {
    // Control returns here only after UnreadCountCoroutine has finished.
    val unreadCount = withContext(f1_2.b(), UnreadCountCoroutine())
    // The badge listener is notified only after the count is computed.
    LiveChatUtil.updateBadgeListener(unreadCount)
}
