/*
 * Runtime exception carrying a message and an optional underlying cause.
 */
package app.error

class SdkException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
