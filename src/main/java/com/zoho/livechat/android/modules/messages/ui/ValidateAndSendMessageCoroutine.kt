/*
 * Either shows the error as a toast, or clears the draft, syncs the conversation on the IO
 * dispatcher, empties the input and passes on the department name. Results are shared with the
 * caller through Ref holders, and departmentName may be replaced in place. With suggestions the
 * name goes to showChatStatusMessage, otherwise to sendTextMessage.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast
import com.zoho.livechat.android.utils.ChatStateStore
import com.zoho.livechat.android.utils.LiveChatUtil
import utils.DateUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun validateAndSendMessageCoroutine(
    fragment: ChatFragment,
    sendAllowed: Ref.BooleanRef,
    hasSuggestions: Boolean,
    departmentName: Ref.ObjectRef<String?>,
    errorMsg: Ref.ObjectRef<String?>
) {
    // A blocked send returns before the draft or input is cleared, so the typed text stays.
    if (!sendAllowed.element) {
        Toast.makeText(fragment.context, errorMsg.element, Toast.LENGTH_SHORT).show()
        return
    }
    fragment.currentChat?.draft = ""
    val isSameDepartment = Ref.BooleanRef().apply { element = true }
    val sentMessageTime = Ref.ObjectRef<Long?>()
    // A department-only suggestion is answered with the chat's already chosen department
    if (hasSuggestions && LiveChatUtil.hasOnlyDepartmentsSuggestions(
            ChatStateStore.getSuggestions()
        ) && DateUtil.isNotNull(
            fragment.currentChat?.departmentName
        ) && (fragment.currentChat?.departmentName?.isNotEmpty() == true)
    ) {
        // The message is built from the incoming name before it is overwritten below; its id,
        // converted with a default of -1, becomes the sent time.
        fragment.createMessage(
            fragment.currentChat, departmentName.element
        )?.let { message ->
            sentMessageTime.element = DateUtil.toLongOrDefault(message.id, -1L)
            fragment.chatViewModel.addMessage(message)
        }
        departmentName.element = fragment.currentChat?.departmentName
        // False marks that the chat's own department replaced the typed name.
        isSameDepartment.element = false
    }
    withContext(Dispatchers.IO) {
        fragment.syncConversationCoroutine()
    }
    fragment.chatViewHolder.messageEditText.setText("")
    // A null name skips both outputs.
    departmentName.element?.let {
        if (hasSuggestions) {
            fragment.showChatStatusMessage(
                it,
                isSameDepartment.element,
                sentMessageTime.element
            )
        } else {
            fragment.sendTextMessage(
                it
            )
        }
    }
}
