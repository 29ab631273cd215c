/*
 * Marks whether a message's extras hold a plain attachment or a voice note.
 */
package attachments

enum class AttachmentKind { Attachment, VoiceNote }
