package com.zoho.livechat.android.models

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** One conversation of the visitor, as the local store keeps it. */
class SalesIQChat(
    var chid: String,
    var convID: String? = null,
    var visitorid: String? = null,
    var rchatid: String? = null,
    var status: Int = 2,
    var unreadCount: Int = 0,
) {
    var departmentName: String? = null
    var draft: String? = null
    var lastModifiedTime: Long = 0
    var isBot = false
    var attenderName: String? = null
    var attenderId: String? = null
    var attenderEmail: String? = null
    var attenderPicUrl: String? = null
    var lastMessage: Message? = null
    var waitingTimerStartTime: Long = 0
    var waitingTimerEndTime: Long = 0
    var queuePosition: Long = -1
    var avgResponseTime: Long = -1
    var queuedBotMessageBatchId: Int? = null
    var endChatTimerStart: Long = 0
    var endChatTimerDuration: Int = 0

    /** The queue view shows while the chat waits in a queue at a known position. */
    fun canShowQueue() = status == 5 && queuePosition > 0
}
