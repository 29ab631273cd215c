package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.NotificationHelper
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.provider.ContentProviderHelper
import com.zoho.livechat.android.provider.ProviderContract
import com.zoho.livechat.android.utils.LiveChatUtil

suspend fun ChatFragment.doOnResumeCoroutine() {
    ZohoLiveChat.getApplicationManager()?.getContext()
        ?.contentResolver
        ?.let {
            // No selection is passed, so the delete isn't narrowed to this chat.
            ContentProviderHelper.delete(it, ProviderContract.ConversationSyncer.CONTENT_URI, null, null)
        }

    // currentChat must be non-null here, or !! throws.
    NotificationHelper.clearChatNotifications(context, currentChat!!.chid)
    // Unread count is reset on the chat object and in the view model before the badge refreshes.
    currentChat?.unreadCount = 0
    chatViewModel.updateUnreadCount(currentChat!!.chid, 0)
    LiveChatUtil.updateBadgeListener(ZohoLiveChat.UnreadMessages.getCount())
}
