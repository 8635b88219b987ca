/*
 * One chat message; the defaults give mapping a no-argument constructor.
 */
package vz.app.messanger.models

data class Message(
    val id: String = "",
    val chatId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val text: String = "",
    val timestamp: Long = 0
)
