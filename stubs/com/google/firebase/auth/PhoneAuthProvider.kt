// Stand-in for Firebase's phone sign-in, which is not served here: instead of an SMS, each new code
// is written to the Android log (tag PhoneAuthProvider), where a person reads it.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

class PhoneAuthProvider private constructor() {
    private class SentCode(val phoneNumber: String, val code: String)

    private val sentCodes = HashMap<String, SentCode>()

    class ForceResendingToken internal constructor(internal val phoneNumber: String)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken) {}
    }

    /** Answers later on the main thread: a new code and verification id, or a failure for a number that isn't "+" and digits. */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks, token: ForceResendingToken? = null) {
        // The timeout and unit are ignored and onVerificationCompleted is never called, whereas
        // Firebase can finish verification itself through instant verification or SMS
        // auto-retrieval.
        Handler(Looper.getMainLooper()).post {
            if (!phoneNumber.matches(Regex("\\+[0-9]+"))) {
                callbacks.onVerificationFailed(
                        FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect."))
            } else {
                val code = Random.nextInt(100000, 1000000).toString()
                val verificationId = UUID.randomUUID().toString()
                sentCodes[verificationId] = SentCode(phoneNumber, code)
                val resent = if (token?.phoneNumber == phoneNumber) " (resent)" else ""
                Log.i(TAG, "SMS to $phoneNumber: $code is your verification code$resent")
                callbacks.onCodeSent(verificationId, ForceResendingToken(phoneNumber))
            }
        }
    }

    /** The number whose code the credential carries, or null when the code isn't the one sent. */
    internal fun phoneNumberOf(credential: PhoneAuthCredential): String? =
            sentCodes[credential.verificationId]?.takeIf { it.code == credential.smsCode }?.phoneNumber

    companion object {
        private const val TAG = "PhoneAuthProvider"
        private val instance = PhoneAuthProvider()

        fun getInstance() = instance

        fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}
