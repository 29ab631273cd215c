/*
 * Unchecked exception that can be built from another throwable's details.
 */
package app.error

class WrappedSdkException(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
  /**
   * Copies t's message, or empty if null, and t's cause, but not t itself.
   */
  constructor(t: Throwable) : this(t.message ?: "", t.cause)
}
