/*
 * Each tap of the button starts a new post screen; this screen isn't finished, so Back from the
 * post screen comes back here.
 */
package com.talvitix.app.views.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.talvitix.app.R

/** The screen after sign-in: its one button opens the post screen. */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btn_post).setOnClickListener {
            startActivity(Intent(this, PostActivty::class.java))
        }
    }
}
