// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: it only holds the
// signed-in user, which whoever signs in (the start example, the tests) sets.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /**
     * Writable here, unlike Firebase Auth's read-only one.
     */
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String, val email: String?)
