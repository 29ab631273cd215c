/*
 * Routes local-broadcast intents for the chat screen by their "message" extra and updates the
 * ChatFragment's current chat and views. For "refreshchat", it reloads the chat from storage by
 * chat id and then by conversation id. It then pushes the result into the view model and adapter
 * and reacts to the first matching extra: end, mail result, waiting timer, connected banner or
 * translation consent. "triggered_chat" coordinates a pending triggered chat through the shared
 * ConversationState.waitingChatDetails and the fragment's triggeredChatJob. Most other actions are
 * skipped once the current chat has status 4. The private helpers at the bottom move every chat
 * lookup onto Dispatchers.IO, so the handler must be called from a coroutine whose dispatcher may
 * touch views.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.ConversationSyncer
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import config.DeviceConfig
import dialogs.DialogUtil
import utils.DateUtil
import utils.ToolbarUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import requests.GoogleTranslateConsentRequest
import state.ConversationState

/**
 * Handles an intent delivered to the chat fragment's broadcast receiver.
 * Chat lookups run on [Dispatchers.IO]; UI updates run on the calling dispatcher.
 */
internal suspend fun ChatFragment.handleChatReceiverAction(intent: Intent) {
    // A missing extra leaves action null; the later nullable equals calls then return false, so a
    // null action matches no branch and changes nothing.
    val action = intent.getStringExtra("message")

    if (action != null && action.equals("refreshchat", true)) {
        val chid = intent.getStringExtra("chid")
        var convId = intent.getStringExtra("conversation_id")
        // The status is captured before any reload so the adapter can tell further down whether
        // the reload changed it.
        val status = currentChat?.status
        // Exits only when both the chat id and the conversation id are absent; either one alone is
        // enough to continue.
        if (!DateUtil.isNotNull(chid) && !DateUtil.isNotNull(convId)) return@handleChatReceiverAction

        // Reload by chat id when it matches the current one, or when the current chat is still a temporary one
        val shouldFetchById = if (DateUtil.isNotNull(chatId) && chatId == chid) {
            true
        } else if (chatId != null) {
            false
        } else {
            val isTempChat = (currentChat != null && currentChat?.chid.equals("temp_chid", true)) ||
                (currentChat != null && currentChat?.chid.equals("trigger_temp_chid", true))
            isTempChat && !LiveChatUtil.isFormContextStarted()
        }

        // Mail-result intents skip this reload even when the id matches.
        if (shouldFetchById && !intent.hasExtra("sentmail")) {
            // A null lookup keeps the existing chat, but the current chat id is still set to the
            // incoming one.
            fetchChatById(chid)?.let { currentChat = it }
            LiveChatUtil.setCurrentChatID(chid)
            if (DateUtil.isNotNull(currentChat) && DateUtil.isNotNull(currentChat?.chid)) {
                setEnteredMessage(currentChat?.chid)
            }
        }

        if (convId != null && convId.isNotEmpty()) {
            // && binds tighter than ||, so either the fragment's conversation id equals convId
            // exactly, or the current chat's convID equals it ignoring case.
            if (DateUtil.isNotNull(conversationId) && conversationId == convId || DateUtil.isNotNull(currentChat) && currentChat?.convID.equals(convId, true)) {
                fetchChatFromConvId(convId)?.let { currentChat = it }
                if (DateUtil.isNotNull(currentChat) && DateUtil.isNotNull(currentChat?.chid)) {
                    setEnteredMessage(currentChat?.chid)
                }
            }
        }

        // A third lookup by id alone runs whenever the incoming id matches the reloaded chat,
        // followed by a title refresh.
        if (DateUtil.isNotNull(currentChat) && chid.equals(currentChat?.chid, true)) {
            fetchChatByIdOnly(chid)?.let { currentChat = it }
            updateTitle()
        }

        if (DateUtil.isNotNull(currentChat)) {
            // The non-null assertions depend on the check above, with no suspension point between
            // them.
            chatViewModel.refreshChat(currentChat!!.convID, currentChat!!.chid)
            chatAdapter?.setChat(currentChat)
            // A full redraw happens only on a status change; for example, status 2 before and 4
            // after redraws, while 2 and 2 only swaps the chat.
            if (status != currentChat?.status) {
                chatAdapter?.notifyDataSetChanged()
            }
        }

        if (DateUtil.isNotNull(currentChat) && chid.equals(currentChat?.chid, true)) {
            // The extras are tested in a fixed priority: endchat, sentmail, StartWaitingTimer,
            // then EndWaitingTimer or the banner. Only the first one present is handled.
            if (intent.hasExtra("endchat")) {
                chatViewHolder.endChatTimerView.visibility = View.GONE

                // All three jobs are cancelled so no waiting, end or bot timer keeps updating
                // views after the chat has ended.
                waitingTimerJob?.cancel()
                endChatTimerJob?.cancel()
                botTriggerListener?.cancel()
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
                updateChatViews()
                chatAdapter?.notifyDataSetChanged()
                if (DateUtil.isNotNull(chatAdapter)) {
                    layoutManager?.scrollToPosition(0)
                }
            } else if (intent.hasExtra("sentmail")) {
                if (intent.getBooleanExtra("sentmail", false)) {
                    Toast.makeText(context, R.string.livechat_mail_sent, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.livechat_mail_failed, Toast.LENGTH_SHORT).show()
                }
                // The session is reinitialised whether the mail succeeded or failed.
                initChatSession()
            } else if (intent.hasExtra("StartWaitingTimer")) {
                val chat = currentChat
                if (chat != null) {
                    // Both values must be positive to start the timer; a start time of 0 falls
                    // through to the queue check instead.
                    if (chat.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0) {
                        startWaitingTimer(chat.waitingTimerStartTime, LiveChatUtil.getEmbedWaitingTime())
                    } else if (!chat.canShowQueue()) {
                        chatViewHolder.queueView.visibility = View.GONE
                        botTriggerListener?.cancel()
                    }
                }
                updateChatViews()
            } else if (intent.hasExtra("EndWaitingTimer") || intent.hasExtra("show_connected_to_banner")) {
                if (intent.hasExtra("EndWaitingTimer")) {
                    waitingTimerJob?.cancel()
                }
                updateChatViews()
                // The banner needs both the extra and a non-null attender name; EndWaitingTimer
                // alone only cancels the timer and refreshes the views.
                if (intent.hasExtra("show_connected_to_banner") && DateUtil.isNotNull(intent.getStringExtra("attender_name"))) {
                    showConnectedBanner(true, intent.getStringExtra("attender_name"))
                }
            } else {
                updateChatViews()
            }

            // The consent dialog is checked separately from the extras chain above, so it can
            // follow any of those branches for the matching chat.
            if (intent.getBooleanExtra("istranslated", false)) {
                val lang = intent.getStringExtra("lang")
                val alertDialog = activity?.let {
                    DialogUtil.createAlertDialogBuilder(it)  }
                val view = activity?.layoutInflater?.inflate(R.layout.dialog_googletranslate_consent, null)
                alertDialog?.setView(view)
                alertDialog?.setTitle(getString(R.string.livechat_googletranslate_title))
                val msgView = view?.findViewById<TextView>(R.id.consent_text)
                msgView?.typeface = DeviceConfig.getRegularTypeface()
                msgView?.movementMethod = LinkMovementMethod.getInstance()

                val first = getString(R.string.livechat_googletranslate_concent)
                val second = getString(R.string.livechat_gdpr_learnmore)
                val googleConsentURL = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
                // With no policy URL the message is plain text and has no link.
                if (TextUtils.isEmpty(googleConsentURL)) {
                    msgView?.text = first
                } else {
                    val spannableString = SpannableString("$first $second")
                    val click: ClickableSpan = LinkClickableSpan(googleConsentURL, this@handleChatReceiverAction)
                    // Both spans start after the joining space. For example, "Allow" plus "Learn
                    // more" gives "Allow Learn more", and the span covers indices 6 to 16.
                    spannableString.setSpan(click, first.length + 1, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(ForegroundColorSpan(
                        ColorUtils.getThemeColor(activity)), first.length + 1, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    msgView?.text = spannableString
                }
                alertDialog?.setPositiveButton(R.string.livechat_googletranslate_accept) { _: DialogInterface?, _: Int ->
                    if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                        GoogleTranslateConsentRequest(currentChat?.visitorid, lang, true).submit()
                    }
                }
                // With config 2 the dialog cannot be dismissed by back, and declining sends a
                // request with false.
                if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                    alertDialog?.setCancelable(false)
                    alertDialog?.setNegativeButton(R.string.livechat_googletranslate_decline) { _: DialogInterface?, _: Int ->
                        GoogleTranslateConsentRequest(currentChat?.visitorid, lang, false).submit()
                    }
                }
                val dialog = alertDialog?.create()
                // The positive button is tinted in the show listener, because AlertDialog creates
                // its buttons only once it is shown.
                dialog?.setOnShowListener { _: DialogInterface? ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getThemeColor(activity))
                }
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.show()
            }
        } else if (intent.hasExtra("offlinecase")) {
            // This runs only when the incoming id does not match the current chat; the chat is
            // replaced with whatever LiveChatUtil returns for that id.
            currentChat = LiveChatUtil.getChat(chid)
            updateChatViews()
        }
    } else if (DateUtil.isNotNull(action) && action.equals("refreshchatlist", true)) {
        initChatSession()
        onRefreshMessages()
    } else if (action.equals("appstatus", true)) {
        onAppStatusChanged()
    } else if (action != null && action == "triggered_chat") {
        val botId = intent.getStringExtra("bot_id")
        val botName = intent.getStringExtra("bot_name")
        val isIntelligentTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)
        LiveChatUtil.log("AnnonId 1 ChatFragment received " + botId + " " + ConversationState.waitingChatDetails + " " + intent.getBooleanExtra("has_to_wait", false))

        // A waiting trigger stores its details and replaces any earlier wait coroutine, so only
        // one wait runs at a time.
        if (intent.getBooleanExtra("has_to_wait", false)) {
            ConversationState.waitingChatDetails = WaitingChatDetails(botId, botName, isIntelligentTrigger)
            triggeredChatJob?.cancel()
            triggeredChatJob = lifecycleScope.launch { waitForTriggerCoroutine() }
        } else if (intent.getBooleanExtra("must_force_load_triggered_chat", false)) {
            // A forced load ignores the stored waiting details and leaves them and the wait job as
            // they are.
            loadTriggeredChatSuspend()
        } else {
            val waitingChatDetails = ConversationState.waitingChatDetails
            // The chat loads only when the bot id matches the stored one or the trigger is
            // intelligent. For example, a stored "b1" with an incoming, non-intelligent "b2" does
            // nothing.
            if (waitingChatDetails?.botId == botId || isIntelligentTrigger) {
                ConversationState.waitingChatDetails = null
                loadTriggeredChatSuspend()
                triggeredChatJob?.cancel()
                chatViewHolder.messageEditText.isEnabled = true
                // The input is re-enabled and made fully opaque after the chat loads.
                chatViewHolder.inputContainer.alpha = 1.0f
            }
        }
    } else if (action.equals("validate_conversation_for_deletion", true)) {
        // The check is launched in the lifecycle scope, so this handler returns without waiting
        // for it.
        lifecycleScope.launch {
            onReceiveUnavailableCoroutine(this@handleChatReceiverAction)
        }
    } else {
        // Ignore the remaining actions once the current chat has status 4
        if (currentChat != null && currentChat?.status == 4) return@handleChatReceiverAction
        if (action.equals("closeui", true)) {
            // Throwables from finishing the activity are logged and not propagated.
            try {
                activity?.finish()
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
        } else if (action.equals("checkandshareScreenshot", true)) {
            shareCapturedScreenshot()
        } else if (action.equals("setTitle", true)) {
            updateTitle()
        } else if (action.equals("chattimerstart", true)) {
            // Both values arrive as strings and are parsed before the end timer is set up.
            val startTime = DateUtil.parseLong(intent.getStringExtra("endtimerstart"))
            val duration = DateUtil.parseInt(intent.getStringExtra("endtimertime"))
            val sessionId = intent.getStringExtra("chid")
            setUpTimerValues(startTime, duration)
            // Rebroadcasts "refreshchat" for the same id, so the refresh branch of this handler
            // runs for the updated chat when the broadcast is delivered.
            val timerIntent = Intent("receivelivechat")
            timerIntent.putExtra("message", "refreshchat")
            timerIntent.putExtra("chid", sessionId)
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(timerIntent)
            }
        } else if (action.equals("endchattimer", true)) {
            chatViewHolder.endChatTimerView.visibility = View.GONE
            endChatTimerJob?.cancel()
            // The syncer ends the timer for the old chat id before the chat is reloaded.
            currentChat?.let { ConversationSyncer.endChatTimerAsync(it.chid) }
            // The fallback lookup runs on IO and its result replaces the current chat even if it
            // is null.
            currentChat = withContext(Dispatchers.IO) {
                fetchChatFallbackCoroutine(this@handleChatReceiverAction)
            }
            initChatSession()
        } else if (action.equals("ontyping", true)) {
            val rchatid = intent.getStringExtra("chid")
            val typing = intent.getBooleanExtra("typing", false)
            // Typing is matched against the chat's rchatid, ignoring case, not its chid. The
            // subtitle shows only while typing is true and the status is neither 4 nor 3;
            // otherwise it is cleared.
            if (DateUtil.isNotNull(currentChat) && rchatid != null && rchatid.equals(currentChat?.rchatid, true) &&
                (typing && currentChat?.status != 4) && currentChat?.status != 3
            ) {
                toolbar?.let { ToolbarUtil.setSubtitle(it, R.string.livechat_typing) }
            } else {
                toolbar?.subtitle = null
            }
        } else if (action.equals("onInvalidOperation", true)) {
            Toast.makeText(
                ZohoLiveChat.getApplicationManager()?.application, R.string.livechat_invalid_operation, Toast.LENGTH_SHORT).show()
            initChatSession()
        } else if (action.equals("wmsconnect", true)) {
            // A socket reconnect marks the chat as not loaded, asks for a message reload and
            // clears the dialog message before the session is reinitialised.
            setChatLoaded(false)
            onMessagesReloadRequested()
            alertDialog?.setMessage(null)
            initChatSession()
            if (DeviceConfig.isConnected()) {
                chatViewHolder.connectionBanner.visibility = View.GONE
                // Messages are reloaded as a reconnection when the chat has a visitor id or status
                // 7, and the status-7 case is passed as its own flag.
                if (DateUtil.isNotNull(currentChat?.visitorid) || currentChat?.status == 7) {
                    chatViewModel.loadMessages(currentChat!!.convID, currentChat!!.visitorid, currentChat!!.chid, currentChat!!.rchatid, null, null,
                        currentChat?.status == 7, true, ChatViewModel.ChatLoadType.Reconnection)
                }
                // Re-applies the messages the view model already holds without waiting for the
                // reload.
                chatViewModel.getMessages().value?.let { messageListUpdate(it) }
            } else {
                chatViewHolder.connectionBanner.visibility = View.VISIBLE
            }
        } else if (action.equals("networkstatus", true)) {
            // This does the same connection check as the reconnect branch, but without resetting
            // the loaded flag or reinitialising the session.
            onRefreshMessages()
            if (DeviceConfig.isConnected()) {
                chatViewHolder.connectionBanner.visibility = View.GONE
                if (DateUtil.isNotNull(currentChat?.visitorid) || currentChat?.status == 7) {
                    chatViewModel.loadMessages(currentChat?.convID, currentChat?.visitorid, currentChat!!.chid, currentChat?.rchatid, null, null,
                        currentChat?.status == 7, true, ChatViewModel.ChatLoadType.Reconnection)
                }
                chatViewModel.getMessages().value?.let { messageListUpdate(it) }
            } else {
                chatViewHolder.connectionBanner.visibility = View.VISIBLE
            }
        }
    }
}

/**
 * Each of these three wrappers runs its lookup on Dispatchers.IO and resumes the caller on its own
 * dispatcher with the chat or null.
 */
private suspend fun ChatFragment.fetchChatById(chid: String?): SalesIQChat? =
    withContext(Dispatchers.IO) { fetchChatByIdCoroutine(chid) }

private suspend fun ChatFragment.fetchChatFromConvId(convId: String?): SalesIQChat? =
    withContext(Dispatchers.IO) { fetchChatFromConvIdCoroutine(convId) }

private suspend fun ChatFragment.fetchChatByIdOnly(chid: String?): SalesIQChat? =
    withContext(Dispatchers.IO) { fetchChatByIdOnlyCoroutine(chid) }
