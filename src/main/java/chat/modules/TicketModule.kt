/*
 * Declares the ticket module type with id 6021 and name resource -1.
 */
package chat.modules

class TicketModule(
) : ModuleType(
    6021,
    -1
)
