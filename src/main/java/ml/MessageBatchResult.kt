package ml

/** Outcome of a call that yields a value of type T, or an error with its code. */
sealed class MessageBatchResult<out T> {
    class ErrorResult(val errorCode: Int?) : MessageBatchResult<Nothing>()
}
