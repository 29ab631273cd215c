/*
 * Declares eighteen classes, each keeping a private MessagesRepository given at construction.
 * Because the reference is private, nothing outside each class can reach it.
 */
package domain

import app.messages.MessagesRepository

// Use cases over the messages repository; MessageFactory creates them lazily.
class ConfigInfo(private val repository: MessagesRepository)
class SettingsInfo(private val repository: MessagesRepository)
class UserInfo(private val repository: MessagesRepository)
/**
 * Names ending in Error are plain classes like the rest, not exceptions: none of them extends
 * Throwable.
 */
class AttachInfoError(private val repository: MessagesRepository)
class ResponseInfo(private val repository: MessagesRepository)
class ChatIdError(private val repository: MessagesRepository)
class ChatState(private val repository: MessagesRepository)
class OpenConversationError(private val repository: MessagesRepository)
class ThreadInfo(private val repository: MessagesRepository)
class NullResponseError(private val repository: MessagesRepository)
class ChatEntryError(private val repository: MessagesRepository)
class ChatInfo(private val repository: MessagesRepository)
class ConversationError(private val repository: MessagesRepository)
class DataInsufficientError(private val repository: MessagesRepository)
class LauncherError(private val repository: MessagesRepository)
class MessageInfo(private val repository: MessagesRepository)
class SessionError(private val repository: MessagesRepository)
class StatusInfo(private val repository: MessagesRepository)
