/*
 * The app's launcher activity: it opens under LaunchTheme, switches to NormalTheme once started
 * and sets ImapManager going for the stored accounts.
 */
package com.brirezo.app

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        ImapManager.start(this)
    }
}
