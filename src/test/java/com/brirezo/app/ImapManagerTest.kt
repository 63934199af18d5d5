package com.brirezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImapManagerTest {
    private val server = LocalImapServer()
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Intent>()

    init {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { events.add(intent) }
        }, IntentFilter(NativeEventBus.ACTION_EMAIL), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        ImapManager.stopAll()
        server.close()
    }

    private fun account(user: String) =
        """{"id":"$user","email":"$user","password":"secret","imapHost":"127.0.0.1","imapPort":${server.port},"imapUseSsl":false}"""

    private fun store(vararg accounts: String) = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putString("flutter.stored_email_connections", accounts.joinToString(",", "[", "]")).commit()

    private fun awaitEvents(count: Int): List<Intent> {
        val deadline = System.currentTimeMillis() + 10_000
        while (events.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return events
    }

    @Test
    fun startingMainActivityDispatchesTheMailsInTheBox() {
        server.deliver("a@example.com", "x@example.com", "One", "First mail.")
        server.deliver("a@example.com", "y@example.com", "Two", "Second mail.")
        store(account("a@example.com"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val got = awaitEvents(2)
        assertEquals(listOf("One", "Two"), got.map { it.getStringExtra("subject") })
        assertEquals(listOf("First mail.", "Second mail."), got.map { it.getStringExtra("body") })
        assertEquals("x@example.com", got[0].getStringExtra("sender"))
        assertEquals("a@example.com", got[0].getStringExtra("email"))
    }
}
