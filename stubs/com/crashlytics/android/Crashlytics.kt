// Stand-in for Crashlytics, which is not served here: what the app reports goes to the Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    fun setUserIdentifier(identifier: String) {
        Log.i(TAG, "user: $identifier")
    }

    fun setString(key: String, value: String) {
        Log.i(TAG, "$key: $value")
    }

    fun logException(throwable: Throwable?) {
        Log.e(TAG, "logException", throwable)
    }
}
