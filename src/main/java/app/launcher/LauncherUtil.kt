package app.launcher

import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.LiveChatUtil

object LauncherUtil {
    /** Brings the launcher's badge up to date. */
    fun refresh() = LiveChatUtil.updateBadgeListener(ZohoLiveChat.UnreadMessages.getCount())
}
