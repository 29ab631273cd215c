/*
 * Keeps a MessagesRepository handed in at construction and declares no members.
 */
package app.chat.error

import app.messages.MessagesRepository

class ApplicationContextError(private val repository: MessagesRepository)
