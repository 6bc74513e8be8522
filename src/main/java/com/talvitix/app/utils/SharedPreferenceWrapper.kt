/*
 * Stores and reads strings in the default shared preferences of the app; a key never written reads
 * back as an empty string.
 */
package com.talvitix.app.utils

import android.content.Context
import android.preference.PreferenceManager

object SharedPreferenceWrapper {
    fun putString(value: String, key: String, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }

    fun getString(key: String, context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: ""
}
