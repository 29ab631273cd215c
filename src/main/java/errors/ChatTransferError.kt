package errors

/** Codes with which the server refuses a chat transfer. */
enum class ChatTransferError(val code: Int) {
    NO_ONLINE_USER_IN_DEPARTMENT(1),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(2),
}
