package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil

internal suspend fun ChatFragment.ratingIconClickHandler(message: Message) {
    // If there is no attachment or no rating, it returns without showing anything.
    val rating = message.attachment?.rating ?: return

    // The dialog is shown only when the view model doesn't skip feedback.
    if (!chatViewModel.shouldSkipFeedback()) {
        LiveChatUtil.showFeedbackDialog(
            view?.context,
            currentChat,
            rating,
        )
    }
}
