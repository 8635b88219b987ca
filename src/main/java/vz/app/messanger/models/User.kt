/*
 * Profile stored at users/{uid}; all-default fields let toObject build it empty and fill what the
 * document holds.
 */
package vz.app.messanger.models

data class User(
    val uid: String = "",
    val email: String = "",
    val name: String = "",
    val surname: String = "",
    val patronymic: String = "",
    val grade: Int = 0,
    val branchId: String = "",
    val branchName: String = "",
    val phone: String = "",
    val tag: String = "",
    val createdAt: Long = 0,
    val isSetupComplete: Boolean = false
)
