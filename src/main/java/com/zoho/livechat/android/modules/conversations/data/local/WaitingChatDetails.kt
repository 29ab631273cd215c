package com.zoho.livechat.android.modules.conversations.data.local

/** The bot whose trigger the chat screen waits for. */
data class WaitingChatDetails(val botId: String?, val botName: String?, val isIntelligentTrigger: Boolean)
