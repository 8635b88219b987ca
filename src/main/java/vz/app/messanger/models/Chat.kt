/*
 * Chat record; all-default values give toObject its no-argument constructor.
 */
package vz.app.messanger.models

data class Chat(
    val id: String = "",
    val name: String = "",
    val timestamp: Long = 0
)
