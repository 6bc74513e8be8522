/*
 * Finds the launcher activity through the package manager, starts it signed out and checks it is
 * the sign-in screen.
 */
package com.talvitix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.talvitix.app.views.activities.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does, from the manifest's launcher intent, and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherIntentStartsTheSignInForm() {
        // FirebaseAuth is one instance for the whole run, so a user signed in by an earlier test
        // would otherwise still be there.
        FirebaseAuth.getInstance().currentUser = null
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails the test unless exactly one activity answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        // setClassName makes the intent explicit for the resolved class; setup runs create, start
        // and resume so the views exist.
        val activity = Robolectric.buildActivity(activityClass, launcher.setClassName(app, info.name)).setup().get()

        assertTrue(activity is LoginActivity)
        println("${info.name} shows:")
        printViews(activity.findViewById(android.R.id.content), "  ")
    }

    private fun printViews(view: View, indent: String) {
        // A view that is not visible is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.let { " \"${it.text}\"" + (it.hint?.let { hint -> " hint \"$hint\"" } ?: "") } ?: ""
        println(indent + view.javaClass.simpleName + text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
