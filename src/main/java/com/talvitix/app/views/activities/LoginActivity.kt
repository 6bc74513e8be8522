/*
 * Signs a user in with a phone number and a one-time code, then saves the user and opens
 * MainActivity. sendOTP checks the name and number and asks PhoneAuthProvider to verify the
 * number. The shared callbacks object then reports one of three outcomes: a code was sent, in
 * which case the verification id and resend token are stored; verification completed on its own;
 * or it failed. verifyOTP pairs the stored id with the typed code and hands the credential to
 * signInWithPhoneAuthCredential. updateUI turns an integer state into which controls are shown,
 * enabled or hidden. Success in updateUI and the auth-state listener from onStart both lead to
 * onLoginSuccess.
 */
package com.talvitix.app.views.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.talvitix.app.R
import com.talvitix.app.models.User
import com.talvitix.app.utils.Constants
import com.talvitix.app.utils.SharedPreferenceWrapper
import com.talvitix.app.utils.isNumeric

import java.util.concurrent.TimeUnit

/**
 * Each step of the phone sign-in flow runs on the main thread, through view listeners and Firebase
 * callbacks registered on this activity.
 */
class LoginActivity : BaseActivity() {
    val TAG : String = "TAG"
    private lateinit var auth : FirebaseAuth
    /**
     * Assigned at the end of onCreate and passed to every verifyPhoneNumber call, so sendOTP and
     * resendOTP both report through the same three handlers.
     */
    private lateinit var callbacks : PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * Written only by onCodeSent, and read by verifyOTP to build the credential together with the
     * typed code.
     */
    private var storedVerificationId : String? = ""
    /**
     * Set only in onCodeSent. Kotlin throws when an unset lateinit is read, so resendOTP must not
     * run before a code has been sent.
     */
    private lateinit var resendToken : PhoneAuthProvider.ForceResendingToken


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        var mobileNoText = findViewById<TextInputEditText>(R.id.mobile_no)

        // Pressing the keyboard's send action in the number field takes the same path as the send
        // button. Returning true consumes the action; returning false leaves other actions to
        // their default handling.
        mobileNoText.setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    sendOTP()
                    return true
                }
                return false;
            }
        })

        var otpText = findViewById<TextInputEditText>(R.id.input_otp)

        otpText.setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    verifyOTP()
                    return true
                }
                return false;
            }
        })

        findViewById<Button>(R.id.btn_send_otp)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        sendOTP()
                    }
                })

        findViewById<Button>(R.id.btn_resend_otp)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        resendOTP()
                    }
                })

        findViewById<Button>(R.id.btn_verify_otp)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        verifyOTP()
                    }
                })


        // auth must be set here, because onStart, which runs after onCreate, registers its
        // listener on it.
        auth = FirebaseAuth.getInstance()
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Called when Firebase verifies the number without the user typing the code.
                    // updateUI runs before sign-in, so its default user comes from
                    // auth.currentUser. The sign-in below then reports its own result through
                    // STATE_SIGNIN_SUCCESS or STATE_SIGNIN_FAILED.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        Log.d(TAG, "onVerificationCompleted:"+credential)
                        verificationInProgress = false
                        updateUI(STATE_VERIFY_SUCCESS)
                        signInWithPhoneAuthCredential(credential)
                    }

                    override fun onVerificationFailed(e: FirebaseException) {
                        Log.w(TAG, "onVerificationFailed",e)
                        verificationInProgress = false

                        // At this stage an invalid-credentials error concerns the phone number, so
                        // it is marked on the number field. Quota errors and all other errors get
                        // a snackbar instead.
                        when(e) {
                            is FirebaseAuthInvalidCredentialsException ->{
                                    findViewById<TextInputEditText>(R.id.mobile_no)
                                            .setError("Invalid phone number.")
                            }
                            is FirebaseTooManyRequestsException -> {
                                Snackbar.make(findViewById(android.R.id.content),
                                               "Quota exceeded.",
                                               Snackbar.LENGTH_SHORT)
                                        .show()
                            }
                            else->{
                                Snackbar.make(findViewById(android.R.id.content),
                                        "OTP Verification failed",
                                        Snackbar.LENGTH_SHORT)
                                        .show()
                            }

                        }

                        // Every branch reaches logging and then the failed state, which hides the
                        // code controls and brings back the number entry controls.
                        logException(e)

                        updateUI(STATE_VERIFY_FAILED)
                    }

                    override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken) {

                        Log.d(TAG, "onCodeSent:"+verificationId!!)

                        // The id and token are kept for verifyOTP and resendOTP. STATE_CODE_SENT
                        // then reveals the code field and the verify and resend buttons.
                        storedVerificationId = verificationId
                        resendToken = token

                        updateUI(STATE_CODE_SENT)
                    }
                }
    }

    override fun onStart() {
        super.onStart()
        // FirebaseAuth calls this listener when it is registered and again whenever the sign-in
        // state changes. A user who is already signed in therefore goes straight to onLoginSuccess
        // without entering a code. A new listener is added on every onStart.
        var authListener = object : FirebaseAuth.AuthStateListener{
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                if (firebaseAuth.currentUser!=null)
                    onLoginSuccess(firebaseAuth.currentUser)
            }
        }
        auth.addAuthStateListener(authListener)
    }

    /**
     * Cleared by both the completion and the failure callbacks, and carried across activity
     * recreation under KEY_VERIFY_IN_PROGRESS.
     */
    private var verificationInProgress = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
    }

    /**
     * The completion listener is bound to this activity, so Firebase removes it when the activity
     * stops. On success the result's user is passed to updateUI explicitly. checkNotNull throws
     * IllegalStateException if the result has no user.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        showProgress()
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            Toast.makeText(this@LoginActivity,
                                    "Authentication success",
                                    Toast.LENGTH_SHORT)
                                    .show()

                            val user = task.result?.user
                            auth.updateCurrentUser(checkNotNull(user))
                            updateUI(STATE_SIGNIN_SUCCESS,user)
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.exception)
                            // Here an invalid-credentials error means the typed code was wrong, so
                            // the error is shown on the code field. Every other failure gets a
                            // toast and is logged.
                            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                var otpLayout = findViewById<TextInputLayout>(R.id.txt_ipl_otp)
                                otpLayout.setError("Invalid code.")
                                otpLayout.setErrorEnabled(true)

                            } else {
                                Toast.makeText(this@LoginActivity,
                                        "Phone authentication Failed!",
                                        Toast.LENGTH_SHORT)
                                        .show()
                                logException(task.exception)
                            }
                            // The failed state hides the code controls, so after a failure the
                            // user has to request a new code.
                            updateUI(STATE_SIGNIN_FAILED)
                        }
                    }
                })
    }

    /**
     * The default currentUser is read from auth each time updateUI is called. A state that matches
     * no branch changes nothing.
     */
    private fun updateUI(uiState: Int, currentUser: FirebaseUser? = auth.currentUser) {

        when(uiState){
            // Set right after a verification request. The name and number fields are disabled and
            // the send button is hidden, and the progress indicator stays up until onCodeSent or
            // onVerificationFailed moves the screen on.
            STATE_INITIALIZED->{

                showProgress()

                disableViews(
                        findViewById<TextInputLayout>(R.id.txt_ipl_mobile_no),
                        findViewById<TextInputLayout>(R.id.txt_ipl_name)
                )

                hideViews(
                        findViewById<Button>(R.id.btn_send_otp)
                )

            }

            // The code field and the verify and resend buttons are shown and also enabled, because
            // they may be disabled by layout or by an earlier state.
            STATE_CODE_SENT -> {

                hideProgress()

                Toast.makeText(this,
                        "OTP send to you mobile no",
                        Toast.LENGTH_SHORT)
                        .show()

                showViews(
                        findViewById<Button>(R.id.btn_verify_otp),
                        findViewById<Button>(R.id.btn_resend_otp),
                        findViewById<TextInputLayout>(R.id.txt_ipl_otp)
                )

                enableViews(
                        findViewById<Button>(R.id.btn_verify_otp),
                        findViewById<Button>(R.id.btn_resend_otp),
                        findViewById<TextInputLayout>(R.id.txt_ipl_otp)
                )
            }

            // Both kinds of failure reset the screen to number entry, and the name and number
            // fields are re-enabled after STATE_INITIALIZED disabled them.
            STATE_VERIFY_FAILED,
            STATE_SIGNIN_FAILED-> {

                hideProgress()

                hideViews(
                        findViewById<Button>(R.id.btn_verify_otp),
                        findViewById<Button>(R.id.btn_resend_otp),
                        findViewById<TextInputLayout>(R.id.txt_ipl_otp)
                )

                showViews(
                        findViewById<TextInputLayout>(R.id.txt_ipl_mobile_no),
                        findViewById<TextInputLayout>(R.id.txt_ipl_name),
                        findViewById<Button>(R.id.btn_send_otp)
                )

                enableViews(
                        findViewById<TextInputLayout>(R.id.txt_ipl_mobile_no),
                        findViewById<TextInputLayout>(R.id.txt_ipl_name),
                        findViewById<Button>(R.id.btn_send_otp)
                )
            }

            // Both success states go to onLoginSuccess only when a user is available. Otherwise
            // only the progress indicator is hidden.
            STATE_VERIFY_SUCCESS,
            STATE_SIGNIN_SUCCESS -> {

                hideProgress()

                if (currentUser!=null)
                    onLoginSuccess(currentUser)
            }
        }
    }


    /**
     * The name is checked first. When it fails, the number is not checked and its earlier error
     * stays on screen. A 10-character number such as 9876543210 is sent as +919876543210, with a
     * 60-second timeout, and the callbacks are tied to this activity.
     */
    private fun sendOTP(){
        val mobileNo = findViewById<TextInputEditText>(R.id.mobile_no).text.toString()
        val name = findViewById<TextInputEditText>(R.id.input_name).text.toString()

        var nameLayout = findViewById<TextInputLayout>(R.id.txt_ipl_name)
        // A name needs at least three characters: "Al" is rejected and "Ali" passes.
        if (TextUtils.isEmpty(name)||name.length < 3){
            nameLayout.setError("Name is required")
            nameLayout.setErrorEnabled(true)
            return;
        }else{
            nameLayout.setError(null)
            nameLayout.setErrorEnabled(false)
        }

        if (!isMobileNoValid(mobileNo)){
            var mobileNoLayout = findViewById<TextInputLayout>(R.id.txt_ipl_mobile_no)
            mobileNoLayout.setError(getString(R.string.error_invalid_mobile_no))
            mobileNoLayout.setErrorEnabled(true)
            return
        }else{
            var mobileNoLayout = findViewById<TextInputLayout>(R.id.txt_ipl_mobile_no)
            mobileNoLayout.setError(null)
            mobileNoLayout.setErrorEnabled(false)
        }


        // Numbers are entered without country code; +91 is prepended
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+91"+mobileNo,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks)

        // The state change comes after the request is made. The callbacks later replace it with
        // STATE_CODE_SENT or STATE_VERIFY_FAILED.
        updateUI(STATE_INITIALIZED)
    }

    /**
     * The number is read again from the field without validation. The stored resendToken asks
     * Firebase for a new code for the earlier request, and the result comes back through the same
     * callbacks.
     */
    private fun resendOTP(){
        val mobileNo = findViewById<TextInputEditText>(R.id.mobile_no).text.toString()

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+91"+mobileNo,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks,
                resendToken)
    }

    /**
     * Any non-empty text is accepted here. A wrong code is caught only when sign-in rejects the
     * credential.
     */
    private fun verifyOTP() {
        val otp = findViewById<TextInputEditText>(R.id.input_otp).text.toString()

        if (TextUtils.isEmpty(otp)) {
            var otpLayout = findViewById<TextInputLayout>(R.id.txt_ipl_otp)
            otpLayout.setError("OTP pin is required!")
            otpLayout.setErrorEnabled(true)
        } else {
            var otpLayout = findViewById<TextInputLayout>(R.id.txt_ipl_otp)
            otpLayout.setError(null)

            // checkNotNull throws IllegalStateException if no verification id is stored.
            val credential = PhoneAuthProvider.getCredential(checkNotNull(storedVerificationId), otp)
            signInWithPhoneAuthCredential(credential)
        }
    }


    /**
     * The name and number are re-read from the input fields here, not from the user object. A user
     * who is already signed in has typed nothing, so the values stored at sign-in are kept.
     * MainActivity is opened only after the User record is written under FBD_REF_USER/uid.
     * finish() then removes this screen from the back stack. If the write fails, the user stays
     * here and sees a toast.
     */
    private fun onLoginSuccess(currentUser: FirebaseUser?){

        // The progress indicator stays up on success, because the activity finishes. On failure,
        // the failure listener hides it.
        showProgress()

        if (currentUser != null) {

            var name = findViewById<TextInputEditText>(R.id.input_name).text.toString()
                    .ifEmpty { SharedPreferenceWrapper.getString(Constants.USER_NAME, this) }
            var mobileNo = findViewById<TextInputEditText>(R.id.mobile_no).text.toString()
                    .ifEmpty { SharedPreferenceWrapper.getString(Constants.MOBILE_NO, this) }

            // The chosen values are written back, so a later launch with empty fields can still
            // fall back to them.
            SharedPreferenceWrapper.putString(name, Constants.USER_NAME, this)
            SharedPreferenceWrapper.putString(mobileNo, Constants.MOBILE_NO, this)

            // The user's uid and number are attached to later crash reports.
            Crashlytics.setUserIdentifier(currentUser.uid);
            Crashlytics.setString(Constants.MOBILE_NO, mobileNo);

            var user = User(name, mobileNo)
            // setValue replaces whatever is stored under this uid with the new name and number.
            FirebaseDatabase.getInstance()
                    .getReference(Constants.FBD_REF_USER)
                    .child(currentUser.uid)
                    .setValue(user)
                    .addOnSuccessListener(object : OnSuccessListener<Void> {
                        override fun onSuccess(result: Void?) {
                            var intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    })
                    .addOnFailureListener(object: OnFailureListener{
                        override fun onFailure(e: Exception) {
                            e.printStackTrace()
                            hideProgress()
                            Toast.makeText(this@LoginActivity,"Failed to register user!",Toast.LENGTH_SHORT)
                                    .show()
                        }
                    })
        }
    }

    /**
     * The number must be exactly 10 characters and pass isNumeric. For example, "98765" fails on
     * length alone.
     */
    private fun isMobileNoValid(mobileNo : String):Boolean{
        return  mobileNo.length == 10 && mobileNo.isNumeric()
    }

    /**
     * These states are compared only in updateUI, so they just need to be distinct.
     */
    companion object{
        private val STATE_INITIALIZED = 1
        private val STATE_CODE_SENT = 2
        private val STATE_VERIFY_FAILED = 3
        private val STATE_VERIFY_SUCCESS = 4
        private val STATE_SIGNIN_FAILED = 5
        private val STATE_SIGNIN_SUCCESS = 6
        private val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
    }
}
