/*
 * Null and parsing fallbacks; DateUtil wraps three of these for Java callers.
 */
package utils

fun Any?.isNotNull(): Boolean = this != null

fun Any?.isNull(): Boolean = this == null

fun String?.orEmptyString(): String = this ?: ""

fun String.toLongOrDefault(default: Long): Long = toLongOrNull() ?: default

fun Boolean?.orFalse(): Boolean = this ?: false
