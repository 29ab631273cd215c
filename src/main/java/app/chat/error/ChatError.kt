/*
 * Defines a closed set of chat failure types, each fixing a string key in its superclass call and
 * most carrying a caller-supplied message. Because the class is sealed, a when over ChatError can
 * cover every subtype without an else branch.
 */
package app.chat.error

/**
 * key falls back to "exception" only when a subclass passes none; message and details stay null
 * unless a subclass overrides or passes them.
 */
sealed class ChatError(
    val key: String = "exception",
    open val message: String? = null,
    open val details: String? = null
) {

    class JoinConversationInsufficientData(override val message: String) : ChatError("join_conversation_insufficient_data")
    class GetMessagesInsufficientData(override val message: String) : ChatError("get_messages_insufficient_data")
    class ReadMessageInsufficientData(override val message: String) : ChatError("read_message_insufficient_data")
    class OpenConversationInsufficientData(override val message: String) : ChatError("open_conversation_insufficient_data")
    class GetMessagesZldtNull(override val message: String) : ChatError("get_messages_zldt_is_null")
    class ChatIdNullFromOpenConversation(override val message: String) : ChatError("chat_id_is_null_from_open_conversation")
    class OpenConversationException(override val message: String) : ChatError("open_conversation_exception")
    class NullResponseFromOpenConversation(override val message: String) : ChatError("null_response_from_open_conversation")
    /**
     * The superclass receives both the fixed message text and the details argument, so the
     * constructor values and the overridden details agree.
     */
    class ApplicationContextFromAttachInfo(override val details: String?) : ChatError("application_context_from_attach_info", "Application context from MobilistenInitProvider.kt is null", details)
    class ApplicationContextError(override val details: String?) : ChatError("application_context", "Application context from MobilistenInitProvider.kt is null")
    /**
     * Takes no arguments, so message and details read as null and only the key identifies this
     * case.
     */
    class LauncherException() : ChatError("launcher_exception")
    class BotTriggerWaitingTimedOut(override val message: String) : ChatError("bot_trigger_waiting_timed_out")
    class BotTriggerReceivedAfterTimedOut(override val message: String) : ChatError("bot_trigger_received_after_timed_out")
}
