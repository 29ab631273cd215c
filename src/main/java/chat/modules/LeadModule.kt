/*
 * Declares the lead module type with id 6001 and name resource -1.
 */
package chat.modules

class LeadModule(
) : ModuleType(
    6001,
    -1
)
