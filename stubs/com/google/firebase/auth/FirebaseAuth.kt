// Stand-in for Firebase Authentication, which is not served here: a plain sign-in that accepts the
// code that PhoneAuthProvider sent for a verification id and keeps the signed-in user in memory.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class FirebaseAuth private constructor() {
    /**
     * Firebase keeps the signed-in user on disk across app restarts; here it lives only in memory,
     * and tests set it directly.
     */
    var currentUser: FirebaseUser? = null
        internal set

    interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** Tells the listener the current state, later on the main thread. */
    fun addAuthStateListener(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phoneNumber = PhoneAuthProvider.getInstance().phoneNumberOf(credential)
                ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("The verification code is invalid."))
        val user = FirebaseUser(uids.getOrPut(phoneNumber) { UUID.randomUUID().toString() })
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun updateCurrentUser(user: FirebaseUser): Task<Void> {
        currentUser = user
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseAuth()
        // One uid for one phone number
        private val uids = HashMap<String, String>()

        fun getInstance() = instance
    }
}
