/*
 * Each test starts signed out, fills in a name and number, has PhoneAuthProvider write a code to
 * the log and reads it back, then checks the form's state, errors, saved preferences, stored User
 * and the move to MainActivity. Phone verification answers through a main-looper post, so every
 * step that reaches it ends with idle().
 */
package com.talvitix.app.views.activities

import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.talvitix.app.R
import com.talvitix.app.models.User
import com.talvitix.app.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity

    @Before
    fun startSignedOut() {
        // FirebaseAuth is a single instance kept across tests, so it is cleared before the
        // activity reads it.
        FirebaseAuth.getInstance().currentUser = null
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun enter(name: String, mobileNo: String) {
        view<TextView>(R.id.input_name).text = name
        view<TextView>(R.id.mobile_no).text = mobileNo
    }

    private fun requestCode(name: String, mobileNo: String) {
        enter(name, mobileNo)
        view<View>(R.id.btn_send_otp).performClick()
        idle()
    }

    /** The last "SMS" that the sign-in stand-in logged. */
    private fun lastSms() = ShadowLog.getLogsForTag("PhoneAuthProvider").lastOrNull()?.msg ?: ""

    private fun verify(code: String) {
        view<TextView>(R.id.input_otp).text = code
        view<View>(R.id.btn_verify_otp).performClick()
        idle()
    }

    /**
     * Takes the six digits after the colon, so "SMS to +919876543210: 123456 is your verification
     * code" gives 123456; throws when no code was logged.
     */
    private fun sentCode() = Regex(": (\\d{6}) ").find(lastSms())!!.groupValues[1]

    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    private fun assertEntryForm() {
        assertTrue(visible(R.id.btn_send_otp) && view<View>(R.id.txt_ipl_mobile_no).isEnabled)
        assertFalse(visible(R.id.txt_ipl_otp) || visible(R.id.btn_verify_otp) || visible(R.id.btn_resend_otp))
    }

    /** The User record saved under users/<uid> of the signed-in user. */
    private fun storedUser() = FirebaseDatabase.getInstance()
            .getReference(Constants.FBD_REF_USER).child(FirebaseAuth.getInstance().currentUser!!.uid).value

    private fun assertMainActivityOpened() {
        // nextStartedActivity also takes the intent off Robolectric's queue, so a second call
        // would not see it.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardSendRequestsCodeAndLocksFormWhilePending() {
        enter("Asha", "9876543210")
        view<TextInputEditText>(R.id.mobile_no).onEditorAction(EditorInfo.IME_ACTION_SEND)

        // Checked before idle(): while PhoneAuthProvider's answer is still queued, both fields are
        // locked and the send button hidden.
        assertFalse(view<View>(R.id.txt_ipl_mobile_no).isEnabled || view<View>(R.id.txt_ipl_name).isEnabled)
        assertFalse(visible(R.id.btn_send_otp))
        idle()
        // The number is sent with +91 in front: 9876543210 goes out as +919876543210.
        assertTrue(lastSms().startsWith("SMS to +919876543210: "))
        assertTrue(visible(R.id.txt_ipl_otp) && visible(R.id.btn_verify_otp) && visible(R.id.btn_resend_otp))
    }

    @Test
    fun shortNameOrBadNumberSendsNothing() {
        // A two-letter name, nine digits and a hyphenated number each leave an error on the named
        // field.
        for ((name, mobileNo, field) in listOf(
                Triple("Al", "9876543210", R.id.txt_ipl_name),
                Triple("Asha", "987654321", R.id.txt_ipl_mobile_no),
                Triple("Asha", "98765-4321", R.id.txt_ipl_mobile_no))) {
            ShadowLog.clear()
            requestCode(name, mobileNo)

            assertTrue(view<TextInputLayout>(field).error!!.isNotEmpty())
            assertEquals("", lastSms())
            assertEntryForm()
        }
        // The last case leaves error_invalid_mobile_no on the number field.
        assertEquals(activity.getString(R.string.error_invalid_mobile_no), view<TextInputLayout>(R.id.txt_ipl_mobile_no).error)
    }

    @Test
    fun failedVerificationMarksNumberField() {
        // Devanagari digits pass the app's check but are not a number that can be dialled
        requestCode("Asha", "९८७६५४३२१०")

        // PhoneAuthProvider fails the request here, as it accepts only ASCII digits after +; the
        // screen's message then lands on the EditText, not its TextInputLayout.
        assertEquals("Invalid phone number.", view<TextInputEditText>(R.id.mobile_no).error)
        assertEntryForm()
    }

    @Test
    fun signsInWithSentCode() {
        requestCode("Asha", "9876543210")
        view<TextView>(R.id.input_otp).text = sentCode()
        view<TextInputEditText>(R.id.input_otp).onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The name and number are saved as typed, without the +91.
        assertEquals("Asha", preferences.getString(Constants.USER_NAME, null))
        assertEquals("9876543210", preferences.getString(Constants.MOBILE_NO, null))
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.msg == "user: $uid" })
        assertEquals(User("Asha", "9876543210"), storedUser())
        assertMainActivityOpened()
    }

    @Test
    fun emptyOrWrongCodeIsRejected() {
        requestCode("Asha", "9876543210")
        verify("")
        assertEquals("OTP pin is required!", view<TextInputLayout>(R.id.txt_ipl_otp).error)

        verify(if (sentCode() == "123456") "654321" else "123456")
        assertEquals("Invalid code.", view<TextInputLayout>(R.id.txt_ipl_otp).error)
        // A wrong code signs nobody in and puts the form back to the entry step.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEntryForm()
    }

    @Test
    fun resendSendsNewCodeThatSignsIn() {
        requestCode("Asha", "9876543210")
        view<View>(R.id.btn_resend_otp).performClick()
        idle()

        // PhoneAuthProvider adds " (resent)" only when the request carried a token for the same
        // number, so this shows the resend passes on the token from onCodeSent.
        assertTrue(lastSms().matches(Regex("SMS to \\+919876543210: \\d{6} .* \\(resent\\)")))
        // sentCode now reads the resent message, so this verifies with the newest code.
        verify(sentCode())
        assertMainActivityOpened()
    }

    @Test
    fun signedInUserGoesStraightOn() {
        requestCode("Asha", "9876543210")
        verify(sentCode())

        // A new activity started while signed in goes on without any input once its queued work
        // runs.
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        assertMainActivityOpened()
        assertEquals(User("Asha", "9876543210"), storedUser())
    }
}
