/*
 * Declares the conversations list module type with id 1420 and name resource -1.
 */
package chat.modules

class ConversationsListModule(
) : ModuleType(
    1420,
    -1
)
