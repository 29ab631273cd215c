package result

/** Outcome of an operation that does not throw: its value, or the error it failed with. */
sealed class OperationResult<out T> {
    data class Success<out T>(val data: T) : OperationResult<T>()

    data class Failure(val error: Throwable) : OperationResult<Nothing>()
}

fun <T> Result<T>.toOperationResult(): OperationResult<T> =
    fold({ OperationResult.Success(it) }, { OperationResult.Failure(it) })
