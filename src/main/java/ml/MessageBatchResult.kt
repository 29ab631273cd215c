package ml

/** Outcome of a call that yields a value of type T, or an error with its code. */
sealed class MessageBatchResult<out T> {
    class SuccessResult<out T>(val payload: T) : MessageBatchResult<T>()

    class ErrorResult(val errorCode: Int?) : MessageBatchResult<Nothing>()

    val isSuccess get() = this is SuccessResult

    val data: T? get() = (this as? SuccessResult)?.payload
}
