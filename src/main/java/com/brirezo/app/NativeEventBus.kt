/*
 * The app's bus from its native side to the rest of the app. Each event is an app-local
 * broadcast: an Intent with ACTION_EMAIL, limited to the app's own package, whose extras carry the
 * mail's sender, subject, body, timestamp and the address of the account that received it.
 */
package com.brirezo.app

import android.content.Context
import android.content.Intent

object NativeEventBus {
    const val ACTION_EMAIL = "com.brirezo.app.EMAIL_RECEIVED"

    /**
     * Broadcasts one received mail to every receiver in this app registered for ACTION_EMAIL.
     */
    fun dispatchEmail(from: String, subject: String, body: String, receivedTimestamp: Long, context: Context, email: String) {
        val intent = Intent(ACTION_EMAIL)
            .setPackage(context.packageName)
            .putExtra("sender", from)
            .putExtra("subject", subject)
            .putExtra("body", body)
            .putExtra("timestamp", receivedTimestamp)
            .putExtra("email", email)
        context.sendBroadcast(intent)
    }
}
