/*
 * The README's start example. Robolectric plays the Android host and Dovecot a plain IMAP
 * server on loopback: it stores one account the way the app's settings screen does, launches
 * MainActivity, prints each event that NativeEventBus sends, delivers one more mail (it arrives
 * through IMAP IDLE), prints that event too and stops.
 */
package com.brirezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val server = LocalImapServer()
        val address = "me@example.com"
        fun deliver(n: Int) = server.deliver(address, "friend$n@example.com", "Hello $n", "This is message $n.")
        (1..3).forEach { deliver(it) }

        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.stored_email_connections", """[{"id":"1","email":"$address","password":"secret",
                "imapHost":"127.0.0.1","imapPort":${server.port},"imapUseSsl":false}]""")
            .commit()
        var events = 0
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events++
                println("Event ${intent.getStringExtra("email")}: from ${intent.getStringExtra("sender")}" +
                    ", subject \"${intent.getStringExtra("subject")}\", body \"${intent.getStringExtra("body")}\"" +
                    ", sent ${Date(intent.getLongExtra("timestamp", 0))}")
            }
        }, IntentFilter(NativeEventBus.ACTION_EMAIL), Context.RECEIVER_NOT_EXPORTED)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun await(count: Int) {
            val deadline = System.currentTimeMillis() + 20_000
            while (events < count && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        await(3)
        Thread.sleep(500)
        deliver(4)
        await(4)
        ImapManager.stopAll()
        server.close()
    }
}
