/*
 * The app's own SMTP client: one message from the sender's mailbox with one ZIP attached, over
 * implicit TLS to smtp.websupport.cz:465 (the setting hiai.smtp, host:port, replaces it), logged in
 * as the sender with AUTH PLAIN. A failure before the end of the message is certain: nothing was
 * sent. A lost reply to the end of the message is uncertain: the server may have accepted it.
 */
package com.lorvino.evidence

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object DirectSmtp {
    const val SENDER = "sender@mail.example"

    class Failure(val uncertain: Boolean, message: String? = null, cause: Throwable? = null) : Exception(message, cause)

    fun send(recipient: String, password: String, attachment: File, filename: String) {
        val (host, port) = (System.getProperty("hiai.smtp") ?: "smtp.websupport.cz:465").split(':')
        try {
            (SSLSocketFactory.getDefault().createSocket() as SSLSocket).use { socket ->
                socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                socket.connect(InetSocketAddress(host, port.toInt()), 15_000)
                socket.soTimeout = 25_000
                val input = socket.inputStream.bufferedReader(Charsets.US_ASCII)
                val output = socket.outputStream.buffered()
                // A reply may span several lines ("250-..."); its last line decides.
                fun reply(expected: Int) {
                    var line: String
                    do line = input.readLine() ?: throw EOFException("Spojení se serverem bylo ukončeno.")
                    while (line.length > 3 && line[3] == '-')
                    if (!line.startsWith("$expected")) throw Failure(false, line)
                }
                fun command(text: String, expected: Int) {
                    output.write("$text\r\n".toByteArray(Charsets.UTF_8))
                    output.flush()
                    reply(expected)
                }
                reply(220)
                command("EHLO localhost", 250)
                command("AUTH PLAIN " + Base64.getEncoder().encodeToString("\u0000$SENDER\u0000$password".toByteArray(Charsets.UTF_8)), 235)
                command("MAIL FROM:<$SENDER>", 250)
                command("RCPT TO:<$recipient>", 250)
                command("DATA", 354)
                // Every line is a header or base64, so none starts with a dot.
                val boundary = "hiai-" + UUID.randomUUID()
                output.write((listOf(
                    "From: <$SENDER>", "To: <$recipient>", "Subject: $filename",
                    "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()),
                    "MIME-Version: 1.0", "Content-Type: multipart/mixed; boundary=\"$boundary\"", "",
                    "--$boundary", "Content-Type: application/zip; name=\"$filename\"",
                    "Content-Disposition: attachment; filename=\"$filename\"", "Content-Transfer-Encoding: base64", "",
                    Base64.getMimeEncoder().encodeToString(attachment.readBytes()), "--$boundary--", ".",
                ).joinToString("\r\n") + "\r\n").toByteArray(Charsets.UTF_8))
                output.flush()
                try {
                    reply(250)
                } catch (error: IOException) {
                    throw Failure(true, error.message, error)
                }
                // The message is accepted; a failed goodbye changes nothing.
                try { command("QUIT", 221) } catch (_: Exception) {}
            }
        } catch (error: IOException) {
            throw Failure(false, error.message, error)
        }
    }
}
