/*
 * Keeps one background IMAP listener per configured email account and turns each newly found
 * message into a plain-text event sent to NativeEventBus. reload reads a JSON array of account
 * settings from shared preferences, starts a worker for each usable account that has no live one,
 * and stops workers whose ids are no longer usable; start and, when no workers exist, checkNow go
 * through it. Each ImapWorker runs a connect, login and select loop on the shared cached thread
 * pool, stores the highest UID it has dispatched in preferences, and then alternates UID SEARCH
 * with IDLE until it is stopped. Each fetched message goes through header parsing, encoded-word
 * decoding, MIME body extraction and HTML stripping before dispatch.
 */
package com.brirezo.app

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Process-wide singleton, so the executor and worker map below are shared by every caller of
 * start, reload, checkNow and stopAll.
 */
object ImapManager {
    private const val TAG = "ImapManager"
    /**
     * Each running worker holds a pool thread for as long as its run loop lasts, and
     * interruptIdleAndCheck submits short extra tasks here, so a cached pool that grows on demand
     * fits both uses.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Keyed by the account's "id" string, with at most one worker per id. A dead worker stays in
     * the map until reload replaces it or removes its entry.
     */
    private val workers = ConcurrentHashMap<String, ImapWorker>()

    /**
     * Starts / synchronises all active IMAP listeners with configured accounts.
     */
    fun start(context: Context) {
        // Start has no logic of its own: the first reload creates the workers, and later calls
        // create only the missing or dead ones.
        reload(context)
    }

    /**
     * Reloads email connections configuration and synchronizes worker threads.
     */
    fun reload(context: Context) {
        // A missing or empty stored array means no accounts, so every worker is stopped and the
        // map is cleared.
        val jsonStr = getStoredEmailConnectionsJson(context)
        if (jsonStr.isNullOrEmpty()) {
            Log.i(TAG, "No email connections configured. Stopping all IMAP workers.")
            stopAll()
            return
        }

        // Any JSON error is caught at the bottom, and that skips the removal pass, so workers that
        // were already running keep running after a bad parse.
        try {
            val array = JSONArray(jsonStr)
            val activeIds = HashSet<String>()

            for (i in 0 until array.length()) {
                val config = array.getJSONObject(i)
                val id = config.optString("id", "")
                val email = config.optString("email", "").trim()
                val password = config.optString("password", "").trim()
                // Missing flags default to true, so an entry that has only id, email and password
                // counts as enabled and active.
                val isImapEnabled = config.optBoolean("isImapEnabled", true)
                val isActive = config.optBoolean("isActive", true)

                // Skipped entries are never added to activeIds, so an account that is disabled or
                // has lost its credentials has its running worker stopped in the removal pass
                // below.
                if (id.isEmpty() || !isImapEnabled || !isActive || email.isEmpty() || password.isEmpty()) {
                    continue
                }

                activeIds.add(id)

                // A live worker keeps the JSONObject it was built with, so a worker whose stored
                // settings (host, port, password and the rest) have changed is replaced.
                val existingWorker = workers[id]
                if (existingWorker == null || existingWorker.isDead || existingWorker.config.toString() != config.toString()) {
                    // Stops a live worker whose settings changed, or only closes any socket a dead
                    // one still holds; the new worker then takes over the same map key.
                    existingWorker?.stop()
                    // The application context is passed because the worker outlives whatever
                    // component called reload.
                    val worker = ImapWorker(context.applicationContext, config)
                    workers[id] = worker
                    executor.execute(worker)
                    Log.i(TAG, "Started real-time IMAP listener for account: $email ($id)")
                }
            }

            // An explicit iterator is used so entries can be removed during the walk; any id not
            // seen in this pass is stopped and dropped.
            val iter = workers.entries.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                if (!activeIds.contains(entry.key)) {
                    Log.i(TAG, "Stopping removed/disabled IMAP worker: ${entry.key}")
                    entry.value.stop()
                    iter.remove()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error reloading email connections: ${e.message}", e)
        }
    }

    /**
     * Triggers an immediate check/Manual Sync trigger on all active workers.
     */
    fun checkNow(context: Context) {
        // Only workers currently inside IDLE react to the trigger; the others run a search on
        // their own at the top of their next loop.
        Log.i(TAG, "Triggering immediate manual check on all active IMAP workers (${workers.size} active)...")
        // With an empty map, reload runs first so configured accounts get workers. Those fresh
        // workers are not yet in IDLE, so the loop below sends them nothing, and they search as
        // soon as they connect.
        if (workers.isEmpty()) {
            reload(context)
        }
        for (entry in workers.entries) {
            entry.value.interruptIdleAndCheck()
        }
    }

    /**
     * stop only flips the flag and closes the socket; each worker thread ends on its own once its
     * blocked read fails, after the map has already been cleared.
     */
    fun stopAll() {
        for (entry in workers.entries) {
            entry.value.stop()
        }
        workers.clear()
    }

    /**
     * Three stores are tried in order and the first non-empty value wins. Inside each store the
     * `?:` falls back only on null: if "stored_email_connections" is present but empty in the
     * default prefs, the "flutter." key there is not read, and the lookup moves on to the Flutter
     * prefs file.
     */
    private fun getStoredEmailConnectionsJson(context: Context): String? {
        // Try primary native pref
        val jsonPrimary = context.getSharedPreferences("sms_forwarder_prefs", Context.MODE_PRIVATE)
            .getString("saved_email_connections_v1", null)
        if (!jsonPrimary.isNullOrEmpty()) return jsonPrimary

        // Try default shared preferences
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val jsonDefault = defaultPrefs.getString("stored_email_connections", null)
            ?: defaultPrefs.getString("flutter.stored_email_connections", null)
        if (!jsonDefault.isNullOrEmpty()) return jsonDefault

        // Try Flutter prefs
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val jsonFlutter = flutterPrefs.getString("flutter.stored_email_connections", null)
            ?: flutterPrefs.getString("stored_email_connections", null)

        // May be null or empty; reload treats both as having no accounts configured.
        return jsonFlutter
    }

    /**
     * One account's connection loop. Every setting is read once from the config at construction;
     * reload replaces the worker when the stored JSON changes.
     */
    class ImapWorker(
        private val context: Context,
        val config: JSONObject
    ) : Runnable {
        /**
         * Also used as the suffix of this account's preference keys for the UID baseline and the
         * sample-sync flag.
         */
        val id = config.optString("id", "")
        private val email = config.optString("email", "").trim()
        private val password = config.optString("password", "").trim()
        /**
         * When the keys are absent, the defaults are imap.gmail.com, port 993, SSL on and folder
         * INBOX.
         */
        private val host = config.optString("imapHost", "imap.gmail.com").trim()
        private val port = config.optInt("imapPort", 993)
        private val useSsl = config.optBoolean("imapUseSsl", true)
        private val folder = config.optString("imapFolder", "INBOX").trim()

        /**
         * Ends every loop in run once it is cleared. Nothing sets it back to true, so a stopped
         * worker is never restarted; isDead turns true and reload builds a replacement.
         */
        private val running = AtomicBoolean(true)
        /**
         * Gives tags A1, A2 and so on. The counter is never reset, so tags stay unique across
         * reconnects within one worker.
         */
        private val tagCounter = AtomicInteger(1)
        /**
         * True only between the server's "+" reply to IDLE and the moment the worker leaves its
         * IDLE read loop; interruptIdleAndCheck sends DONE only while it is set.
         */
        private val inIdle = AtomicBoolean(false)

        /**
         * These are volatile because stop and interruptIdleAndCheck read them from threads other
         * than the one running run.
         */
        @Volatile private var currentSocket: Socket? = null
        @Volatile private var currentWriter: BufferedWriter? = null

        val isDead: Boolean get() = !running.get()

        /**
         * Closing the socket makes the worker's blocked readLine throw; the catch in run then sees
         * running as false and leaves the outer loop.
         */
        fun stop() {
            running.set(false)
            try {
                currentSocket?.close()
            } catch (_: Exception) {}
        }

        fun interruptIdleAndCheck() {
            // The write goes through the pool so the caller, often the main thread, never blocks
            // on network output.
            executor.execute {
                try {
                    if (inIdle.get()) {
                        currentWriter?.let { writer ->
                            Log.i(TAG, "[$email] Interrupting IDLE with DONE to check emails immediately.")
                            // DONE is the IMAP command that ends IDLE; the worker's own IDLE loop
                            // then continues as described in run.
                            writer.write("DONE\r\n")
                            writer.flush()
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "[$email] Note on interrupting IDLE: ${e.message}")
                }
            }
        }

        /**
         * Tags are only matched as line prefixes in the response loops, so every command needs a
         * fresh tag from here.
         */
        private fun nextTag(): String = "A" + tagCounter.getAndIncrement()

        // Escapes a value for use inside an IMAP quoted string
        private fun quoteImap(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

        /**
         * The outer loop reconnects after every failure until stop is called. Each connection logs
         * in, selects the folder, runs the one-time sample sync if needed, and then repeats
         * search, dispatch and IDLE.
         */
        override fun run() {
            Log.i(TAG, "[$email] IMAP background worker thread started for $host:$port.")
            val prefs = context.getSharedPreferences("sms_forwarder_prefs", Context.MODE_PRIVATE)
            val uidKey = "imap_last_seen_uid_$id"
            // A baseline of 0 means nothing has been recorded for this account yet, which forces
            // the initial sync below.
            var lastSeenUid = prefs.getLong(uidKey, 0L)
            // Highest sample UID already dispatched, so a sample rerun after a reconnect skips it.
            var sampleDispatchedUid = 0L

            while (running.get()) {
                var socket: Socket? = null
                try {
                    Log.i(TAG, "[$email] Connecting to IMAP server $host:$port (SSL: $useSsl)...")
                    // When useSsl is false the socket is plain TCP and no STARTTLS is sent, so the
                    // login is sent unencrypted.
                    socket = if (useSsl) {
                        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                        (factory.createSocket(host, port) as SSLSocket).apply {
                            // Checks the certificate's name against host during the handshake.
                            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                        }
                    } else {
                        Socket(host, port)
                    }
                    // The timeout covers every readLine on this socket, not just IDLE. It is set
                    // just above the 200 s IDLE cut-off used below, so a quiet IDLE ends in the
                    // SocketTimeoutException handler.
                    socket.soTimeout = 210000 // 3.5-minute IDLE refresh timeout
                    // Published so stop can close the socket from another thread.
                    currentSocket = socket

                    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                    val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
                    currentWriter = writer

                    // Read server greeting
                    val greeting = reader.readLine()
                    Log.i(TAG, "[$email] IMAP Greeting: $greeting")
                    // Only an untagged "* OK" greeting is accepted; "* PREAUTH" or "* BYE" throws
                    // and leads to a 15 s wait before reconnecting.
                    if (greeting == null || !greeting.startsWith("* OK", ignoreCase = true)) {
                        throw Exception("Invalid IMAP greeting: $greeting")
                    }

                    // Login
                    val loginTag = nextTag()
                    // Both values go through quoteImap, so a password a"b is sent as "a\"b".
                    writer.write("$loginTag LOGIN \"${quoteImap(email)}\" \"${quoteImap(password)}\"\r\n")
                    writer.flush()
                    var authenticated = false
                    // Untagged lines are skipped until the tagged OK, NO or BAD arrives; end of
                    // stream (null) or a stop leaves authenticated false.
                    while (running.get()) {
                        val line = reader.readLine() ?: break
                        if (line.startsWith("$loginTag OK", ignoreCase = true)) {
                            authenticated = true
                            Log.i(TAG, "[$email] IMAP Authentication successful.")
                            break
                        }
                        if (line.startsWith("$loginTag NO", ignoreCase = true) || line.startsWith("$loginTag BAD", ignoreCase = true)) {
                            Log.e(TAG, "[$email] IMAP Login rejected: $line")
                            break
                        }
                    }
                    // A rejected login waits 60 s and retries with the same credentials. The
                    // continue still runs the finally block, which clears the writer and closes
                    // the socket.
                    if (!authenticated) {
                        Log.e(TAG, "[$email] Authentication failed! Check username / App Password. Retrying in 60s...")
                        Thread.sleep(60000)
                        inIdle.set(false)
                        currentWriter = null
                        try { socket.close() } catch (_: Exception) {}
                        continue
                    }

                    // Select folder
                    val selectTag = nextTag()
                    writer.write("$selectTag SELECT \"$folder\"\r\n")
                    writer.flush()
                    var totalMessages = 0
                    var selected = false
                    while (running.get()) {
                        val line = reader.readLine() ?: break
                        // For a line such as "* 42 EXISTS", the second token gives totalMessages =
                        // 42; the value is used only in the log below.
                        if (line.contains("EXISTS", ignoreCase = true)) {
                            val parts = line.trim().split(" ")
                            if (parts.size >= 2) {
                                parts[1].toIntOrNull()?.let { totalMessages = it }
                            }
                        }
                        if (line.startsWith("$selectTag OK", ignoreCase = true)) {
                            selected = true
                            break
                        }
                    }
                    // Only the tagged OK sets selected. A tagged NO or BAD is not matched, so such
                    // a reply reads on until end of stream, a stop or the read timeout, and then
                    // lands here and reconnects after 15 s.
                    if (!selected) throw Exception("Failed to select folder $folder")
                    Log.i(TAG, "[$email] Folder $folder selected (Total messages: $totalMessages)")

                    // Initial sync: fetch the latest 25 messages and set the UID baseline
                    val hasDoneInitialSampleSyncKey = "imap_has_synced_sample_v10_$id"
                    // The flag is stored per account id, next to the UID baseline.
                    val hasDoneInitialSampleSync = prefs.getBoolean(hasDoneInitialSampleSyncKey, false)

                    // Runs on a first connection, or whenever the stored baseline is still 0.
                    if (!hasDoneInitialSampleSync || lastSeenUid == 0L) {
                        val searchTag = nextTag()
                        writer.write("$searchTag UID SEARCH ALL\r\n")
                        writer.flush()
                        val allUids = mutableListOf<Long>()
                        while (running.get()) {
                            val line = reader.readLine() ?: break
                            if (line.startsWith("* SEARCH", ignoreCase = true)) {
                                // "* SEARCH 3 7 12" gives the UIDs 3, 7 and 12; tokens that do not
                                // parse as numbers are ignored.
                                val numbersPart = line.replace("* SEARCH", "").trim()
                                numbersPart.split("\\s+".toRegex()).forEach { numStr ->
                                    numStr.toLongOrNull()?.let { allUids.add(it) }
                                }
                            }
                            if (line.startsWith("$searchTag OK", ignoreCase = true)) {
                                break
                            }
                        }
                        // Sorting ascending puts the highest UID last and makes takeLast(25) pick
                        // the 25 highest UIDs; with UIDs 1 through 100, the sample is 76 through
                        // 100 and the baseline is 100.
                        allUids.sort()
                        
                        if (allUids.isNotEmpty()) {
                            // The baseline is raised in memory before any fetch, so a failed
                            // sample does not re-dispatch in this thread's later searches. It is
                            // written to preferences only after every fetch succeeds.
                            lastSeenUid = allUids.last()
                            val latest25Uids = allUids.takeLast(25)
                            Log.i(TAG, "[$email] Initial sync found ${allUids.size} emails. Fetching last ${latest25Uids.size} emails for inbox display...")
                            
                            var interrupted = false
                            for (uid in latest25Uids) {
                                if (!running.get()) {
                                    interrupted = true
                                    break
                                }
                                if (uid <= sampleDispatchedUid) continue
                                try {
                                    fetchAndDispatchEmail(uid, writer, reader)
                                    sampleDispatchedUid = uid
                                    // A short pause between fetches in the initial batch.
                                    Thread.sleep(80)
                                } catch (e: Exception) {
                                    Log.w(TAG, "[$email] Error fetching UID $uid: ${e.message}")
                                    // The rethrow aborts the sample and reconnects. Because the
                                    // flag was not saved, the next connection runs the sample
                                    // again, skipping the messages that were already sent.
                                    throw e
                                }
                            }
                            // A stop during the sample saves neither the baseline nor the flag, so
                            // the next worker for this id repeats the sample.
                            if (!interrupted) {
                                prefs.edit().putLong(uidKey, lastSeenUid).putBoolean(hasDoneInitialSampleSyncKey, true).apply()
                                Log.i(TAG, "[$email] Initialized baseline lastSeenUid to $lastSeenUid and marked sample synced.")
                            }
                        } else {
                            // An empty folder still records the flag and a stored baseline of 1,
                            // so the sample is not retried on later connections.
                            lastSeenUid = 1L
                            prefs.edit().putLong(uidKey, 1L).putBoolean(hasDoneInitialSampleSyncKey, true).apply()
                        }
                    }

                    while (running.get()) {
                        // 1. Search for emails newer than the last seen UID
                        val searchNewTag = nextTag()
                        // The server returns every UID in the folder, and the filter against
                        // lastSeenUid happens locally while parsing.
                        writer.write("$searchNewTag UID SEARCH ALL\r\n")
                        writer.flush()
                        val newUids = mutableListOf<Long>()
                        while (running.get()) {
                            val line = reader.readLine() ?: break
                            if (line.startsWith("* SEARCH", ignoreCase = true)) {
                                val numbersPart = line.replace("* SEARCH", "").trim()
                                val parts = numbersPart.split("\\s+".toRegex())
                                for (p in parts) {
                                    val uid = p.toLongOrNull()
                                    if (uid != null && uid > lastSeenUid) {
                                        newUids.add(uid)
                                    }
                                }
                            }
                            if (line.startsWith("$searchNewTag OK", ignoreCase = true)) {
                                break
                            }
                        }

                        // Oldest first, so the baseline only ever rises and is stored after each
                        // dispatched message; a failure in mid-batch resumes after the last
                        // message that was sent.
                        newUids.sort()
                        
                        if (newUids.isNotEmpty()) {
                            Log.i(TAG, "[$email] Found ${newUids.size} new incoming email(s): $newUids")
                            for (uid in newUids) {
                                if (!running.get()) break
                                // If this throws, the UID has not been stored yet, so the
                                // reconnect searches again and retries it.
                                fetchAndDispatchEmail(uid, writer, reader)
                                if (uid > lastSeenUid) {
                                    lastSeenUid = uid
                                    prefs.edit().putLong(uidKey, lastSeenUid).apply()
                                }
                            }
                        }

                        // 2. Enter IMAP IDLE (Real-time Push Notifications)
                        val idleTag = nextTag()
                        // IMAP IDLE keeps the command open and lets the server push untagged
                        // updates until the client sends DONE.
                        writer.write("$idleTag IDLE\r\n")
                        writer.flush()

                        val idlePlusLine = reader.readLine()
                        Log.i(TAG, "[$email] Entering IMAP IDLE: $idlePlusLine")
                        // Anything other than a "+" continuation means IDLE did not start; after
                        // 15 s the loop goes back to searching, which acts as polling.
                        if (idlePlusLine == null || !idlePlusLine.startsWith("+")) {
                            inIdle.set(false)
                            Thread.sleep(15000)
                            continue
                        }

                        // From here interruptIdleAndCheck may send DONE.
                        inIdle.set(true)
                        val idleStartedTime = System.currentTimeMillis()
                        var receivedPush = false
                        // Set when the server already ended IDLE, after a DONE from checkNow.
                        var idleEnded = false
                        try {
                            // The loop ends on end of stream, on IDLE's tagged reply, on a line
                            // that mentions EXISTS, RECENT or FETCH, or on any line that arrives
                            // after more than 200 s.
                            // That time check runs only when a line arrives, so a silent
                            // connection is instead ended by the 210 s socket timeout.
                            while (running.get()) {
                                val line = reader.readLine() ?: break
                                Log.i(TAG, "[$email] IDLE server push: $line")
                                if (line.startsWith("$idleTag ", ignoreCase = true)) {
                                    idleEnded = true
                                    break
                                }
                                if (line.contains("EXISTS", ignoreCase = true) ||
                                    line.contains("RECENT", ignoreCase = true) ||
                                    line.contains("FETCH", ignoreCase = true)) {
                                    receivedPush = true
                                    break
                                }
                                if (System.currentTimeMillis() - idleStartedTime > 200000) {
                                    break
                                }
                            }
                        } catch (e: SocketTimeoutException) {
                            Log.i(TAG, "[$email] IDLE read timeout -> refreshing connection (background keep-alive).")
                        }
                        // Cleared before this worker writes DONE, so a manual check no longer
                        // sends its own DONE.
                        inIdle.set(false)

                        // Break IDLE
                        if (!idleEnded) try {
                            // Write errors are ignored here; a closed connection shows up in the
                            // read loop just below.
                            writer.write("DONE\r\n")
                            writer.flush()
                        } catch (_: Exception) {}

                        // Wait for the tagged response to IDLE
                        while (!idleEnded && running.get()) {
                            val line = reader.readLine() ?: break
                            if (line.startsWith("$idleTag OK", ignoreCase = true) ||
                                line.startsWith("$idleTag NO", ignoreCase = true) ||
                                line.startsWith("$idleTag BAD", ignoreCase = true)) {
                                break
                            }
                        }
                        Log.i(TAG, "[$email] Resumed from IDLE (New event detected: $receivedPush)")
                    }
                } catch (e: Exception) {
                    // After a stop, the loop ends without waiting; any other failure clears the
                    // writer, closes the socket and waits 15 s before reconnecting.
                    inIdle.set(false)
                    if (!running.get()) break
                    Log.e(TAG, "[$email] IMAP connection notice: ${e.message}. Reconnecting in 15 seconds...")
                    currentWriter = null
                    try { socket?.close() } catch (_: Exception) {}
                    Thread.sleep(15000)
                } finally {
                    // Runs after every pass, including continue and break, so no socket or writer
                    // carries over into the next connection.
                    inIdle.set(false)
                    currentWriter = null
                    try { socket?.close() } catch (_: Exception) {}
                }
            }
            Log.i(TAG, "[$email] IMAP worker stopped.")
        }

        /**
         * Sends one UID FETCH for the selected header fields and the body text, reads to the
         * tagged reply, and gathers headers while keeping every line. It then decodes the sender,
         * subject and body, works out a timestamp and dispatches the event. Errors are logged and
         * rethrown, so the caller in run reconnects.
         */
        private fun fetchAndDispatchEmail(uid: Long, writer: BufferedWriter, reader: BufferedReader) {
            try {
                val fetchTag = nextTag()
                // BODY.PEEK fetches the selected headers and text without setting \Seen
                writer.write("$fetchTag UID FETCH $uid (BODY.PEEK[HEADER.FIELDS (FROM SUBJECT DATE TO CONTENT-TYPE CONTENT-TRANSFER-ENCODING)] BODY.PEEK[TEXT])\r\n")
                writer.flush()

                var from = ""
                var subject = ""
                var dateStr = ""
                var contentType = ""
                var contentTransferEncoding = ""
                val rawResponse = StringBuilder()

                var activeHeader = ""
                // True from the "BODY[HEADER" line to the blank line that ends the header literal;
                // header names in the body text are not read as headers.
                var inHeader = false
                val headerResponse = StringBuilder()
                // The tagged completion line is not added to rawResponse; a NO or BAD still goes
                // on to parse and dispatch whatever was collected.
                while (running.get()) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("$fetchTag OK", ignoreCase = true)) {
                        break
                    }
                    if (line.startsWith("$fetchTag NO", ignoreCase = true) || line.startsWith("$fetchTag BAD", ignoreCase = true)) {
                        Log.w(TAG, "[$email] Fetch rejected for UID $uid: $line")
                        break
                    }

                    val lineTrimmed = line.trim()
                    if (line.contains("BODY[HEADER", ignoreCase = true)) inHeader = true
                    else if (lineTrimmed.isEmpty()) inHeader = false
                    // Each substring length is the length of the header name plus its colon:
                    // "From:" is 5, "Subject:" 8, "Date:" 5, "Content-Type:" 13,
                    // "Content-Transfer-Encoding:" 26. Any header line that starts with one of these
                    // names overwrites the value.
                    if (!inHeader) {
                        activeHeader = ""
                    } else if (lineTrimmed.startsWith("From:", ignoreCase = true)) {
                        from = lineTrimmed.substring(5).trim()
                        activeHeader = "from"
                    } else if (lineTrimmed.startsWith("Subject:", ignoreCase = true)) {
                        subject = lineTrimmed.substring(8).trim()
                        activeHeader = "subject"
                    } else if (lineTrimmed.startsWith("Date:", ignoreCase = true)) {
                        dateStr = lineTrimmed.substring(5).trim()
                        activeHeader = "date"
                    } else if (lineTrimmed.startsWith("Content-Type:", ignoreCase = true)) {
                        contentType = lineTrimmed.substring(13).trim()
                        activeHeader = "contentType"
                    } else if (lineTrimmed.startsWith("Content-Transfer-Encoding:", ignoreCase = true)) {
                        contentTransferEncoding = lineTrimmed.substring(26).trim()
                        activeHeader = "cte"
                    } else if (line.startsWith(" ") || line.startsWith("\t")) {
                        // Multi-line header continuation
                        when (activeHeader) {
                            "from" -> from += " " + lineTrimmed
                            "subject" -> subject += " " + lineTrimmed
                            "date" -> { }
                            "contentType" -> contentType += " " + lineTrimmed
                            "cte" -> contentTransferEncoding += " " + lineTrimmed
                        }
                    } else {
                        // Any other line ends folding. A continuation such as "Subject: Hello"
                        // followed by " world" gives "Hello world", while folded Date lines are
                        // dropped.
                        activeHeader = ""
                    }

                    // Every line, headers and body alike, is kept for body extraction; the header
                    // lines alone are also kept for the regex fallbacks.
                    rawResponse.append(line).append("\n")
                    if (inHeader) headerResponse.append(line).append("\n")
                }

                // These fallbacks run only when the line scan found nothing, on the header lines. (?im) makes ^ and $
                // match at each line in a case-insensitive search, and the first match wins.
                if (from.isEmpty()) {
                    val m = Pattern.compile("(?im)^From:\\s*(.+)$").matcher(headerResponse)
                    if (m.find()) from = m.group(1)?.trim() ?: ""
                }
                if (subject.isEmpty()) {
                    val m = Pattern.compile("(?im)^Subject:[ \\t]*(.+)$").matcher(headerResponse)
                    if (m.find()) subject = m.group(1)?.trim() ?: ""
                }
                if (dateStr.isEmpty()) {
                    val m = Pattern.compile("(?im)^Date:\\s*(.+)$").matcher(headerResponse)
                    if (m.find()) dateStr = m.group(1)?.trim() ?: ""
                }
                if (contentType.isEmpty()) {
                    val m = Pattern.compile("(?im)^Content-Type:\\s*(.+)$").matcher(headerResponse)
                    if (m.find()) contentType = m.group(1)?.trim() ?: ""
                }
                if (contentTransferEncoding.isEmpty()) {
                    val m = Pattern.compile("(?im)^Content-Transfer-Encoding:\\s*(.+)$").matcher(headerResponse)
                    if (m.find()) contentTransferEncoding = m.group(1)?.trim() ?: ""
                }

                // Turns RFC 2047 encoded words in the sender and subject into text; plain values
                // pass through trimmed.
                val cleanFrom = decodeMimeWord(from)
                val cleanSubject = decodeMimeWord(subject)
                
                // The header-derived type and encoding are passed along; only topEncoding is used
                // there, as a base64 hint.
                val cleanBody = extractCleanMessageBody(rawResponse.toString(), contentType, contentTransferEncoding)

                Log.i(TAG, "[$email] Email Captured [UID $uid] From: $cleanFrom | Subject: $cleanSubject | BodyLength: ${cleanBody.length}")

                // Parse timestamp
                var receivedTimestamp = System.currentTimeMillis()
                // The pattern with a leading weekday is tried first, then the one without it.
                // parse reads from the start and ignores trailing text such as a zone comment in
                // parentheses. If both fail, the time of fetching is used.
                if (dateStr.isNotEmpty()) {
                    try {
                        receivedTimestamp = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(dateStr)?.time ?: System.currentTimeMillis()
                    } catch (_: Exception) {
                        try {
                            receivedTimestamp = SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US).parse(dateStr)?.time ?: System.currentTimeMillis()
                        } catch (_: Exception) {}
                    }
                }

                // An empty sender falls back to the account address and an empty subject to "No
                // Subject"; the account address is also passed as the last argument.
                NativeEventBus.dispatchEmail(
                    if (cleanFrom.isNotEmpty()) cleanFrom else email,
                    if (cleanSubject.isNotEmpty()) cleanSubject else "No Subject",
                    cleanBody,
                    receivedTimestamp,
                    context,
                    email
                )
            } catch (e: Exception) {
                // Rethrown so run treats a failed fetch as a connection failure.
                Log.e(TAG, "[$email] Error fetching email UID $uid: ${e.message}", e)
                throw e
            }
        }

        /**
         * Replaces each =?charset?B|Q?text?= word in place, so "=?UTF-8?Q?Hello_World?=" becomes
         * "Hello World". B words are base64-decoded with the named charset, and the raw text is
         * kept on failure. Q words turn "_" into a space and then use the quoted-printable
         * decoder with the named charset, or UTF-8 if it is unknown. Whitespace between adjacent encoded words is
         * kept, and an empty result falls back to the trimmed input.
         */
        private fun decodeMimeWord(input: String): String {
            if (input.isEmpty()) return ""
            try {
                val pattern = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]+)\\?=")
                val matcher = pattern.matcher(input)
                val sb = StringBuffer()
                while (matcher.find()) {
                    val charsetStr = matcher.group(1) ?: "UTF-8"
                    val encoding = matcher.group(2)
                    val text = matcher.group(3) ?: ""
                    val decoded = if (encoding.equals("B", ignoreCase = true)) {
                        try {
                            val bytes = Base64.decode(text, Base64.DEFAULT)
                            val charset = Charset.forName(charsetStr)
                            String(bytes, charset)
                        } catch (_: Exception) { text }
                    } else {
                        text.replace("_", " ").decodeQuotedPrintable(runCatching { Charset.forName(charsetStr) }.getOrDefault(Charsets.UTF_8))
                    }
                    // quoteReplacement keeps "$" and "\" in decoded text from being read as group
                    // references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(decoded))
                }
                matcher.appendTail(sb)
                return sb.toString().trim().ifEmpty { input.trim() }
            } catch (_: Exception) { return input.trim() }
        }

        /**
         * Input with no "=" is returned as is. Otherwise each character becomes one Latin-1 byte,
         * "=XX" hex pairs become single bytes ("=41" gives "A"), "=" followed by a line break is
         * removed as a soft break, and the bytes are read in charset, UTF-8 by default. An "=" without two following
         * characters, or with non-hex ones, is kept as it is.
         */
        private fun String.decodeQuotedPrintable(charset: Charset = Charsets.UTF_8): String {
            if (!this.contains("=")) return this
            try {
                val out = ByteArrayOutputStream()
                val bytes = this.toByteArray(Charsets.ISO_8859_1)
                var i = 0
                while (i < bytes.size) {
                    val b = bytes[i]
                    if (b == '='.code.toByte()) {
                        if (i + 2 < bytes.size) {
                            val b1 = bytes[i + 1].toInt().toChar()
                            val b2 = bytes[i + 2].toInt().toChar()
                            if (b1 == '\r' && b2 == '\n') { i += 3; continue }
                            if (b1 == '\n') { i += 2; continue }
                            val hex = "" + b1 + b2
                            val parsed = hex.toIntOrNull(16)
                            if (parsed != null) { out.write(parsed); i += 3; continue }
                        }
                    }
                    out.write(b.toInt())
                    i++
                }
                return String(out.toByteArray(), charset)
            } catch (_: Exception) { return this }
        }

        /**
         * Returns null unless the input, stripped of whitespace, is at least 16 characters long,
         * has a length that is a multiple of 4, decodes without error, and yields text that is not
         * blank and has a letter or digit. This keeps short words and plain text from being
         * treated as base64.
         */
        private fun decodeBase64Safe(str: String): String? {
            try {
                val clean = str.replace("\\s+".toRegex(), "")
                if (clean.length < 16 || clean.length % 4 != 0) return null
                val decodedBytes = Base64.decode(clean, Base64.DEFAULT)
                val decodedStr = String(decodedBytes, Charsets.UTF_8)
                if (decodedStr.isNotBlank() && decodedStr.any { it.isLetterOrDigit() }) return decodedStr
            } catch (_: Exception) {}
            return null
        }

        /**
         * Tries multipart extraction first, preferring the first text/plain part over the first
         * text/html part. If there is no boundary, or neither part yields text, it treats the text
         * as one body after the first blank line and strips any HTML.
         */
        private fun extractCleanMessageBody(rawMime: String, topContentType: String = "", topEncoding: String = ""): String {
            if (rawMime.isBlank()) return ""
            // Removes the "* n FETCH" line and a BODY[...] {size} prefix. Only the single-part
            // path uses this cleaned copy; the multipart path splits rawMime.
            val cleaned = rawMime.replace("(?im)^\\*\\s+\\d+\\s+FETCH\\s+.*$".toRegex(), "")
                                 .replace("(?im)^ ?BODY\\[.*?\\]\\s*(\\{\\d+\\})?".toRegex(), "")

            // Takes the boundary parameter from anywhere in the raw text, with quotes optional, so
            // boundary="abc123" yields abc123.
            val boundaryPattern = Pattern.compile("boundary=[\"']?([^\"';\\r\\n]+)[\"']?", Pattern.CASE_INSENSITIVE)
            val boundaryMatcher = boundaryPattern.matcher(rawMime)
            var boundary = if (boundaryMatcher.find()) boundaryMatcher.group(1)?.trim() ?: "" else ""
            if (boundary.isEmpty()) {
                // Otherwise, a line made of "--" plus 10 to 70 allowed characters is taken as the
                // delimiter.
                val secondaryBoundary = Pattern.compile("(?m)^--([a-zA-Z0-9'()+_,-./:=?]{10,70})$").matcher(rawMime)
                if (secondaryBoundary.find()) boundary = secondaryBoundary.group(1)?.trim() ?: ""
            }

            if (boundary.isNotEmpty()) {
                // Splitting on "--boundary" leaves the closing piece starting with "--", which is
                // skipped below; the header text before the first delimiter is kept and checked
                // like any other part.
                val parts = rawMime.split("--$boundary")
                var plainTextPart: String? = null
                var htmlPart: String? = null
                for (part in parts) {
                    val trimmed = part.trim()
                    if (trimmed.isEmpty() || trimmed.startsWith("--")) continue
                    var headersBlock = ""
                    var contentBlock = trimmed
                    // A blank line (CRLF or LF) separates part headers from content; with no blank
                    // line, the whole part counts as content with empty headers.
                    val splitIndex = if (trimmed.contains("\r\n\r\n")) trimmed.indexOf("\r\n\r\n") else trimmed.indexOf("\n\n")
                    if (splitIndex != -1) {
                        headersBlock = trimmed.substring(0, splitIndex)
                        contentBlock = trimmed.substring(splitIndex).trim()
                    }
                    val isPlain = headersBlock.contains("text/plain", ignoreCase = true)
                    val isHtml = headersBlock.contains("text/html", ignoreCase = true)
                    // Any mention of base64 in the part headers, in the part text, or in the
                    // top-level encoding selects base64. Content that fails the decodeBase64Safe
                    // checks is used as it is.
                    val isBase64 = headersBlock.contains("base64", ignoreCase = true) || part.contains("base64", ignoreCase = true) || topEncoding.contains("base64", ignoreCase = true)
                    val decodedContent = if (isBase64) decodeBase64Safe(contentBlock) ?: contentBlock else contentBlock.decodeQuotedPrintable()
                    // Only the first plain part and the first HTML part are kept; a part that is
                    // plain is never also taken as HTML.
                    if (isPlain && plainTextPart == null) {
                        plainTextPart = decodedContent.trim()
                    } else if (isHtml && htmlPart == null) {
                        htmlPart = stripHtml(decodedContent).trim()
                    }
                }
                if (!plainTextPart.isNullOrEmpty()) return cleanExtractedText(plainTextPart)
                if (!htmlPart.isNullOrEmpty()) return cleanExtractedText(htmlPart)
            }

            // The first LF blank line is taken, or else a CRLF one; the headers from the FETCH sit
            // before it.
            val headEndIndex = cleaned.indexOf("\n\n").takeIf { it != -1 } ?: cleaned.indexOf("\r\n\r\n")
            // At least a few characters must follow the separator; otherwise the whole cleaned
            // text is decoded as one piece.
            return if (headEndIndex != -1 && headEndIndex < cleaned.length - 2) {
                val headerLine = cleaned.substring(0, headEndIndex)
                val content = cleaned.substring(headEndIndex).trim()
                val decoded = if (headerLine.contains("base64", ignoreCase = true) || topEncoding.contains("base64", ignoreCase = true)) {
                    decodeBase64Safe(content) ?: content
                } else content.decodeQuotedPrintable()
                cleanExtractedText(stripHtml(decoded))
            } else {
                val fallbackDecoded = decodeBase64Safe(cleaned) ?: cleaned.decodeQuotedPrintable()
                cleanExtractedText(stripHtml(fallbackDecoded))
            }
        }

        /**
         * Drops one trailing ")", where the FETCH response's closing parenthesis ends up. It then
         * removes boundary lines and MIME header lines left in the text, decodes or drops long
         * base64 runs, and normalises whitespace.
         */
        private fun cleanExtractedText(input: String): String {
            var text = input.trim()
            if (text.endsWith(")")) text = text.substring(0, text.length - 1).trim()
            text = text.replace("(?m)^--[a-zA-Z0-9'()+_,-./:=?]{8,90}(?:--)?\\s*$".toRegex(), "")
            text = text.replace("(?im)^Content-(?:Type|Transfer-Encoding|ID|Disposition):.*$".toRegex(), "")
            text = text.replace("(?im)^Mime-Version:.*$".toRegex(), "")
            text = text.replace("(?im)^charset=.*$".toRegex(), "")
            text = text.replace("(?im)^boundary=.*$".toRegex(), "")
            // Lines of 16 or more characters with no spaces, made only of base64 characters, are
            // joined into one run. Any other line flushes the run and is then kept.
            val lines = text.split("\n")
            val finalLines = mutableListOf<String>()
            val base64Run = StringBuilder()
            
            // Helper to flush suspicious long base64 runs inside lines
            fun flushB64() {
                // A run that decodes is replaced by its text. An undecodable run is kept only if
                // it is 60 characters or shorter or nothing comes before it, so a 200-character
                // undecodable run after text is dropped.
                if (base64Run.isNotEmpty()) {
                    val suspicious = base64Run.toString()
                    base64Run.clear()
                    val decoded = decodeBase64Safe(suspicious)
                    if (decoded != null) {
                        finalLines.add(decoded.trim())
                    } else if (suspicious.length <= 60 || finalLines.isEmpty()) {
                        // Long undecodable runs are dropped unless nothing precedes them
                        finalLines.add(suspicious)
                    }
                }
            }
            
            for (line in lines) {
                val l = line.trim()
                if (l.length >= 16 && !l.contains(" ") && l.matches("^[A-Za-z0-9+/=]+$".toRegex())) {
                    base64Run.append(l)
                } else {
                    flushB64()
                    finalLines.add(line)
                }
            }
            flushB64()
            
            text = finalLines.joinToString("\n")
            // Spaces and tabs collapse to one space, lines with only whitespace become empty, and
            // three or more newlines shrink to one blank line.
            text = text.replace("[ \\t]+".toRegex(), " ")
            text = text.replace("(?m)^\\s+$".toRegex(), "")
            text = text.replace("\\n{3,}".toRegex(), "\n\n").trim()
            return text
        }

        /**
         * Style, script and head blocks are removed with their contents before the generic tag
         * removal, so CSS and script text do not end up in the body. Line-level tags become
         * newlines and cells become spaces, so "<p>Hi<br>there</p>" gives "Hi\nthere". A fixed set
         * of entities is then replaced, and U+FFFD replacement characters are dropped.
         */
        private fun stripHtml(html: String): String {
            if (html.isEmpty()) return ""
            var text = html
            text = text.replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
            text = text.replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
            text = text.replace(Regex("<head[\\s\\S]*?</head>", RegexOption.IGNORE_CASE), "")
            text = text.replace(Regex("<!--[\\s\\S]*?-->"), "")
            text = text.replace(Regex("<!\\[[\\s\\S]*?\\]>"), "")
            text = text.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            text = text.replace(Regex("</?(?:p|div|tr|h[1-6]|li|blockquote)[^>]*>", RegexOption.IGNORE_CASE), "\n")
            text = text.replace(Regex("</?td[^>]*>", RegexOption.IGNORE_CASE), " ")
            text = text.replace(Regex("<[^>]+>"), "")
            text = text.replace("&nbsp;", " ")
            text = text.replace("&amp;", "&")
            text = text.replace("&lt;", "<")
            text = text.replace("&gt;", ">")
            text = text.replace("&quot;", "\"")
            text = text.replace("&#39;", "'")
            text = text.replace("&#x20;", " ")
            text = text.replace("\uFFFD", "")
            text = text.replace("[ \\t]+".toRegex(), " ")
            text = text.replace("(?m)^\\s+$".toRegex(), "")
            text = text.replace("\\n{3,}".toRegex(), "\n\n")
            return text.trim()
        }
    }
}
