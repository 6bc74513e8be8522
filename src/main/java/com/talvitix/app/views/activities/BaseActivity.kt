/*
 * The progress spinner is the only state kept: it is made on first use and afterwards only shown
 * or hidden, while the other helpers act at once on the views passed in or on the content root
 * that snackbars attach to.
 */
package com.talvitix.app.views.activities

import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.crashlytics.android.Crashlytics

/**
 * The helpers that the app's screens share: a progress indicator over the screen, showing,
 * hiding, enabling and disabling views, snackbars and crash reporting.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Added as the last child of the content root, so it is drawn centered above the layout;
     * created on the first showProgress or hideProgress.
     */
    private val progressBar by lazy {
        ProgressBar(this).also {
            findViewById<ViewGroup>(android.R.id.content).addView(it,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        // It stays attached, so the next showProgress only makes it visible again.
        progressBar.visibility = View.GONE
    }

    fun disableViews(vararg views: View) = views.forEach { it.isEnabled = false }

    fun enableViews(vararg views: View) = views.forEach { it.isEnabled = true }

    fun showViews(vararg views: View) = views.forEach { it.visibility = View.VISIBLE }

    fun hideViews(vararg views: View) = views.forEach { it.visibility = View.GONE }

    fun logException(e: Exception?) {
        Crashlytics.logException(e)
    }

    fun showSnackbar(textId: Int) {
        Snackbar.make(findViewById(android.R.id.content), textId, Snackbar.LENGTH_LONG).show()
    }

    fun showSnackbar(textId: Int, actionTextId: Int, listener: View.OnClickListener) {
        // LENGTH_INDEFINITE keeps this snackbar up until its action is tapped or it is dismissed.
        Snackbar.make(findViewById(android.R.id.content), textId, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionTextId, listener)
                .show()
    }
}
