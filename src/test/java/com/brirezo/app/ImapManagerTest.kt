/*
 * Drives the mail listeners end to end against a real local IMAP server under Robolectric and
 * checks each result through the broadcasts that NativeEventBus sends. Every test fills a
 * shared-preferences store with account JSON, starts or reloads ImapManager, delivers mail through
 * LocalImapServer and then reads the collected Intents. awaitEvents waits until enough broadcasts
 * arrive, and quiet waits out a fixed window so that mail which must not be dispatched has time to
 * show up. tearDown stops all listeners before the server goes away, because ImapManager's state
 * is not held in the test instance.
 */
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
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * JUnit builds a new instance for each test, so each test gets its own server, its own event list
 * and its own receiver.
 */
@RunWith(RobolectricTestRunner::class)
class ImapManagerTest {
    /**
     * Starting Dovecot here means each test waits for a listening server before its body runs.
     */
    private val server = LocalImapServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the receiver adds to this list, and it runs when the main looper is idled. Tests read
     * this same list, not a copy.
     */
    private val events = mutableListOf<Intent>()

    init {
        // The receiver is not exported, which matches the package-limited Intents that
        // dispatchEmail sends.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { events.add(intent) }
        }, IntentFilter(NativeEventBus.ACTION_EMAIL), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        // Listeners are stopped before the server closes, so none of them keeps working against a
        // server that is gone or carries into the next test.
        ImapManager.stopAll()
        server.close()
    }

    /**
     * Every account uses the plain, non-SSL connection to the local server with the password that
     * the server accepts.
     */
    private fun account(user: String) =
        """{"id":"$user","email":"$user","password":"secret","imapHost":"127.0.0.1","imapPort":${server.port},"imapUseSsl":false}"""

    /**
     * Writes the accounts as one JSON array. commit() writes at once, so ImapManager sees the list
     * as soon as the next call reads it.
     */
    private fun store(vararg accounts: String) = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putString("flutter.stored_email_connections", accounts.joinToString(",", "[", "]")).commit()

    /**
     * Ends when count events have arrived or the deadline passes, and never fails on its own; the
     * caller's assertions catch any shortfall. quiet passes Int.MAX_VALUE, so it always waits the
     * full window.
     */
    private fun awaitEvents(count: Int, millis: Long = 10_000): List<Intent> {
        val deadline = System.currentTimeMillis() + millis
        while (events.size < count && System.currentTimeMillis() < deadline) {
            // Broadcasts are delivered on the main looper, so nothing reaches events unless it is
            // idled here.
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
        // Expects the two mails in the order they were delivered.
        assertEquals(listOf("One", "Two"), got.map { it.getStringExtra("subject") })
        assertEquals(listOf("First mail.", "Second mail."), got.map { it.getStringExtra("body") })
        assertEquals("x@example.com", got[0].getStringExtra("sender"))
        assertEquals("a@example.com", got[0].getStringExtra("email"))
    }

    /** Waits a short while for events that should not come. */
    private fun quiet() = awaitEvents(Int.MAX_VALUE, 1_500)

    @Test
    fun storesAreReadInOrderAndUnusableEntriesGetNoListener() {
        // Each user gets one mail whose subject is the user's own letter, so the subjects show
        // which accounts were listened to.
        listOf("a", "b", "c", "d", "e").forEach { server.deliver("$it@example.com", "x@example.com", it, "Mail for $it.") }
        // The legacy store holds a valid account a, account b with an empty password, account c
        // with isActive false and account d with isImapEnabled false.
        app.getSharedPreferences("sms_forwarder_prefs", Context.MODE_PRIVATE).edit().putString("saved_email_connections_v1",
            "[${account("a@example.com")}, ${account("b@example.com").replace("\"secret\"", "\"\"")}, " +
            "${account("c@example.com").replace("}", ",\"isActive\":false}")}, ${account("d@example.com").replace("}", ",\"isImapEnabled\":false}")}]").commit()
        store(account("e@example.com"))
        ImapManager.start(app)
        // Only a's mail may come. b, c and d are skipped, and e in the Flutter store gets no
        // listener while the legacy store holds entries.
        assertEquals(listOf("a"), quiet().map { it.getStringExtra("subject") })
    }

    @Test
    fun reloadStopsRemovedAccountsAndAnEmptyListStopsAll() {
        server.deliver("a@example.com", "x@example.com", "a1", "Mail.")
        server.deliver("b@example.com", "x@example.com", "b1", "Mail.")
        store(account("a@example.com"), account("b@example.com"))
        ImapManager.start(app)
        awaitEvents(2)
        store(account("b@example.com"))
        // After the reload only b remains in the list, so a2 must not be dispatched while b2 must
        // be.
        ImapManager.reload(app)
        server.deliver("a@example.com", "x@example.com", "a2", "Mail.")
        server.deliver("b@example.com", "x@example.com", "b2", "Mail.")
        assertEquals(setOf("a1", "b1", "b2"), quiet().map { it.getStringExtra("subject") }.toSet())
        // Clearing the prefs leaves no accounts, so this reload must stop b as well, and the count
        // stays at 3.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit()
        ImapManager.reload(app)
        server.deliver("b@example.com", "x@example.com", "b3", "Mail.")
        assertEquals(3, quiet().size)
    }

    @Test
    fun aRestartedListenerSendsOnlyNewMail() {
        server.deliver("a@example.com", "x@example.com", "old", "Mail.")
        store(account("a@example.com"))
        ImapManager.start(app)
        awaitEvents(1)
        // This is the same pause that idleAfterFirstMail uses before the listener is stopped.
        Thread.sleep(300)
        ImapManager.stopAll()
        server.deliver("a@example.com", "x@example.com", "new", "Mail.")
        ImapManager.start(app)
        // The old mail must not come again after the restart; only the mail that arrived while
        // stopped is added.
        assertEquals(listOf("old", "new"), quiet().map { it.getStringExtra("subject") })
    }

    /** Starts a listener on one mail and gives it time to go into IDLE. */
    private fun idleAfterFirstMail() {
        server.deliver("a@example.com", "x@example.com", "first", "Mail.")
        store(account("a@example.com"))
        ImapManager.start(app)
        awaitEvents(1)
        Thread.sleep(300)
    }

    @Test
    fun mailDeliveredDuringIdleIsDispatched() {
        idleAfterFirstMail()
        server.deliver("a@example.com", "x@example.com", "pushed", "Mail.")
        assertEquals("pushed", awaitEvents(2).last().getStringExtra("subject"))
    }

    @Test
    fun checkNowDuringIdleSearchesAndIdlesAgain() {
        idleAfterFirstMail()
        ImapManager.checkNow(app)
        // Gives checkNow time to finish its search, so the mail delivered next must arrive through
        // the renewed IDLE.
        Thread.sleep(1_000)
        server.deliver("a@example.com", "x@example.com", "pushed", "Mail.")
        assertEquals("pushed", awaitEvents(2).last().getStringExtra("subject"))
    }

    @Test
    fun reloadAppliesACorrectedPassword() {
        server.deliver("a@example.com", "x@example.com", "first", "Mail.")
        // The wrong password makes the first login fail.
        store(account("a@example.com").replace("\"secret\"", "\"wrong\""))
        ImapManager.start(app)
        // Lets the failing attempt happen before the corrected account is stored.
        Thread.sleep(500)
        store(account("a@example.com"))
        ImapManager.reload(app)
        assertEquals(1, awaitEvents(1).size)
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun tlsLogsInOnlyWhereTheCertificateNamesTheHost() {
        val keys = File(Files.createTempDirectory("tls").toFile(), "server.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keys.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
            .inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val context = SSLContext.getInstance("TLS")
        // The same keystore serves as key store and trust store, so a client using the default
        // context trusts this certificate.
        context.init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        SSLContext.setDefault(context)
        val lines = Collections.synchronizedList(mutableListOf<String>())
        context.serverSocketFactory.createServerSocket(0).use { tls ->
            thread(isDaemon = true) {
                // runCatching keeps the accept loop going after a failed handshake. A connection
                // only records a line if the client completes TLS and sends its first command.
                while (!tls.isClosed) runCatching {
                    tls.accept().use { it.getOutputStream().write("* OK ready\r\n".toByteArray()); lines.add(it.getInputStream().bufferedReader().readLine()) }
                }
            }
            // The account uses the host name localhost, which the certificate does not name, so
            // the handshake must fail and nothing may be recorded.
            val json = """{"id":"t","email":"t@example.com","password":"secret","imapHost":"localhost","imapPort":${tls.localPort},"imapUseSsl":true}"""
            store(json)
            ImapManager.start(app)
            Thread.sleep(2_000)
            assertEquals(emptyList<String>(), lines.toList())
            store(json.replace("localhost", "127.0.0.1"))
            ImapManager.reload(app)
            val deadline = System.currentTimeMillis() + 10_000
            while (lines.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // With the IP that the certificate names, the first command after the greeting is
            // expected to be a LOGIN.
            assertEquals(true, lines.firstOrNull()?.contains("LOGIN"))
        }
    }

    @Test
    fun checkNowWithoutListenersStartsThem() {
        server.deliver("a@example.com", "x@example.com", "first", "Mail.")
        store(account("a@example.com"))
        // No listener has been started, so checkNow alone must start one and dispatch the mail.
        ImapManager.checkNow(app)
        assertEquals(1, awaitEvents(1).size)
    }

    @Test
    fun stopAllEndsTheListeners() {
        server.deliver("a@example.com", "x@example.com", "first", "Mail.")
        store(account("a@example.com"))
        ImapManager.start(app)
        awaitEvents(1)
        ImapManager.stopAll()
        server.deliver("a@example.com", "x@example.com", "after", "Mail.")
        // Only the mail from before stopAll may be counted.
        assertEquals(1, quiet().size)
    }

    @Test
    fun mailIsTurnedIntoPlainTextEvents() {
        val user = "a@example.com"
        // The sender name and the subject are MIME encoded-words in UTF-8, in base64 and Q form.
        server.deliver(user, "=?UTF-8?B?SsO8cmdlbg==?= <j@example.com>", "=?UTF-8?Q?Gr=C3=BC=C3=9Fe_aus_Z=C3=BCrich?=", "Hallo.")
        // multipart/alternative with the HTML part first; the plain part is expected to be chosen.
        server.deliver(user, "x@example.com", "multipart", "--b1234567890\r\nContent-Type: text/html\r\n\r\n<p>Html part</p>\r\n" +
            "--b1234567890\r\nContent-Type: text/plain\r\n\r\nPlain part\r\n--b1234567890--",
            "Content-Type: multipart/alternative; boundary=\"b1234567890\"\r\n")
        // An HTML-only body must lose its tags and style block, turn br into a newline and decode
        // the entity.
        server.deliver(user, "x@example.com", "html", "<html><head><style>p {}</style></head><body><p>Hi<br>there &amp; you</p></body></html>",
            "Content-Type: text/html\r\n")
        server.deliver(user, "x@example.com", "base64", "VGhpcyBib2R5IHdhcyBiYXNlNjQu", "Content-Transfer-Encoding: base64\r\n")
        // The body holds lines that look like headers, and they must not replace the real From or
        // Date; sender and timestamp come from the message's own headers.
        server.deliver(user, "x@example.com", "=?ISO-8859-1?Q?Caf=E9?=", "From: q@example.com\r\nSubject: Quoted\r\nDate: Mon, 1 Jun 2026 12:30:00 +0200\r\n")
        // This message has no To header and a blank Subject, which is expected to become "No
        // Subject".
        server.deliverRaw(user, "From: x@example.com\r\nSubject: \r\nDate: Mon, 1 Jun 2026 12:30:00 +0200\r\n\r\nNo subject here.\r\n")
        store(account(user))
        ImapManager.start(app)
        val got = awaitEvents(6)
        assertEquals("Jürgen <j@example.com>", got[0].getStringExtra("sender"))
        assertEquals("Grüße aus Zürich", got[0].getStringExtra("subject"))
        assertEquals("Plain part", got[1].getStringExtra("body"))
        assertEquals("Hi\nthere & you", got[2].getStringExtra("body"))
        assertEquals("This body was base64.", got[3].getStringExtra("body"))
        assertEquals("Café", got[4].getStringExtra("subject"))
        assertEquals("x@example.com", got[4].getStringExtra("sender"))
        // The timestamp is the Date header as epoch milliseconds, with the zone offset applied.
        assertEquals(1798106400000L, got[4].getLongExtra("timestamp", 0))
        assertEquals("No Subject", got[5].getStringExtra("subject"))
        assertEquals(1780309800000L, got[5].getLongExtra("timestamp", 0))
    }
}
