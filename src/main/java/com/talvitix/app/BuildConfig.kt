/*
 * Keeps the application id as a const val, inlined wherever the app reads it.
 */
package com.talvitix.app

/** What Gradle's generated BuildConfig would hold, for the members that the app reads. */
object BuildConfig {
    const val APPLICATION_ID = "com.talvitix.app"
}
