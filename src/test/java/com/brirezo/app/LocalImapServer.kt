/*
 * Test helper: a plain-IMAP Dovecot server (Debian's dovecot-imapd) on a free loopback port, in a
 * temporary folder, where every user's password is "secret". deliver appends one message to a
 * user's INBOX through IMAP APPEND, as a mail server's delivery would.
 */
package com.brirezo.app

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * Owns one Dovecot instance and its temporary folder. close stops the instance and deletes the
 * folder, so a server left unclosed keeps running.
 */
class LocalImapServer : AutoCloseable {
    private val dir: File = Files.createTempDirectory("imap").toFile()
    private val conf = File(dir, "dovecot.conf")
    /**
     * Binding port 0 on loopback and closing the socket at once gives a free port, which Dovecot
     * is then told to listen on.
     */
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    init {
        // Both flags are set for all users, so Dovecot processes running under other accounts can
        // reach the run, state and mail folders.
        dir.setWritable(true, false)
        dir.setExecutable(true, false)
        // Dovecot's login processes may not run as root, so root hands them to Dovecot's own users.
        val user = System.getProperty("user.name")
        val root = user == "root"
        val mailUser = if (root) "dovecot" else user
        conf.writeText("""
            base_dir = $dir/run
            state_dir = $dir/state
            log_path = $dir/log
            protocols = imap
            listen = 127.0.0.1
            ssl = no
            disable_plaintext_auth = no
            default_login_user = ${if (root) "dovenull" else user}
            default_internal_user = $mailUser
            first_valid_uid = 1
            mail_location = maildir:$dir/mail/%u
            passdb {
              driver = static
              args = password=secret
            }
            userdb {
              driver = static
              args = uid=$mailUser gid=$mailUser home=$dir/home/%u
            }
            service imap-login {
              chroot =
              inet_listener imap {
                port = $port
              }
            }
            service anvil {
              chroot =
            }
            """.trimIndent() + "\n")
        // The dovecot command returns once the master process is up. A zero exit status does not
        // mean it is listening, hence the poll below.
        check(ProcessBuilder("dovecot", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "out")).start().waitFor() == 0) { "dovecot did not start" }
        val deadline = System.currentTimeMillis() + 10_000
        // Keeps connecting every 50 ms until a connection succeeds, and fails after 10 s.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "dovecot is not listening on $port" }
            Thread.sleep(50)
        }
    }

    /**
     * The Date header is fixed. Extra headers must end in CRLF and come before the blank line that
     * separates the headers from the body.
     */
    fun deliver(user: String, from: String, subject: String, body: String, headers: String = "") = deliverRaw(user,
        "From: $from\r\nTo: $user\r\nSubject: $subject\r\nDate: Thu, 24 Dec 2026 10:00:00 +0000\r\n$headers\r\n$body\r\n")

    fun deliverRaw(user: String, message: String) {
        Socket("127.0.0.1", port).use { socket ->
            val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val writer = socket.getOutputStream().bufferedWriter(Charsets.ISO_8859_1)
            // Reads lines until the tagged reply and fails on anything but OK. A "+" continuation
            // is answered by sending the message, followed by the CRLF that ends the command.
            fun command(line: String, tag: String) {
                writer.write(line + "\r\n")
                writer.flush()
                while (true) {
                    val reply = reader.readLine() ?: error("connection closed")
                    if (reply.startsWith("$tag ")) { check(reply.startsWith("$tag OK")) { reply }; return }
                    if (reply.startsWith("+")) { writer.write(message + "\r\n"); writer.flush() }
                }
            }
            // Skips the server greeting.
            reader.readLine()
            command("a LOGIN \"$user\" \"secret\"", "a")
            command("b APPEND INBOX {${message.length}}", "b")
            command("c LOGOUT", "c")
        }
    }

    override fun close() {
        // The exit status is not checked, so the folder is deleted even if stopping fails.
        ProcessBuilder("doveadm", "-c", conf.path, "stop").redirectErrorStream(true)
            .redirectOutput(File(dir, "out")).start().waitFor()
        dir.deleteRecursively()
    }
}
