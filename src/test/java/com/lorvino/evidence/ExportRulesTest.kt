package com.lorvino.evidence

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the export and service jobs rest on: recipient, PIN lockout, SMTP password, CSV layout,
// and how a failed mail send is told apart.
@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {
    private val fixture = SyncFixture()
    private val context = fixture.context

    @After fun close() = fixture.close()

    @Test fun recipientIsOneAddressWithADottedDomainStoredTrimmed() {
        listOf("jana@nemocnice.cz", "j.nova+export@mail.nemocnice-1.cz").forEach { assertTrue(it, ExportRecipient.valid(it)) }
        listOf("jana@nemocnice", "jana@@nemocnice.cz", "jana nova@nemocnice.cz", ".jana@nemocnice.cz", "jana..n@nemocnice.cz",
            "jana@-nemocnice.cz", "jana@nemocnice.123", "jana@nemocnice.cz\n", "j".repeat(65) + "@nemocnice.cz").forEach { assertFalse(it, ExportRecipient.valid(it)) }
        val store = ExportRecipientStore(context)
        assertEquals("", store.load())
        assertEquals("jana@nemocnice.cz", store.save("  jana@nemocnice.cz "))
        assertThrows(IllegalArgumentException::class.java) { store.save("jana@nemocnice") }
        assertEquals("jana@nemocnice.cz", store.load())
    }

    @Test fun fiveWrongPinsLockEvenTheRightOneAndARightOneStartsTheCountAgain() {
        val store = ServicePinStore(context)
        assertFalse(store.configured())
        store.create("123456")
        assertThrows(IllegalStateException::class.java) { store.create("654321") }
        repeat(4) { assertEquals(ServicePinStore.Result.WRONG, store.verify("12345")) }
        assertEquals(ServicePinStore.Result.OK, store.verify("123456"))
        repeat(4) { assertEquals(ServicePinStore.Result.WRONG, store.verify("12345")) }
        assertEquals(ServicePinStore.Result.LOCKED, store.verify("12345"))
        assertEquals(ServicePinStore.Result.LOCKED, store.verify("123456"))
        val locked = (1..5).fold(ServicePin.Attempts()) { attempts, _ -> attempts.failure(0) }
        assertEquals(ServicePin.Attempts(5, ServicePin.LOCK_MS), locked)
        assertEquals(ServicePin.Attempts(1), locked.failure(ServicePin.LOCK_MS))
    }

    @Test fun smtpPasswordIsSealedRefusesLineBreaksAndOutlivesADeactivation() {
        val store = SmtpPasswordStore(context)
        assertNull(store.load())
        listOf("", "x".repeat(1025), "ab\ncd", "ab\rcd", "ab\u0000cd").forEach { bad ->
            assertEquals("SMTP heslo musí mít 1 až 1024 znaků bez konce řádku.", assertThrows(IllegalArgumentException::class.java) { store.save(bad) }.message)
        }
        val password = "heslo ž" + "x".repeat(1017)
        store.save(password)
        assertFalse(File(context.noBackupFilesDir, "smtp-password-v1.bin").readBytes().toString(Charsets.ISO_8859_1).contains("heslo"))
        fixture.activate()
        fixture.server.command(fixture.device, "DEACTIVATE")
        fixture.sync()
        MobileDeactivation.finish(context)
        assertTrue(MobileDeactivation.activationRequired(context))
        assertEquals(password, SmtpPasswordStore(context).load())
    }

    @Test fun csvIsQuotedSemicolonSeparatedWithCrlfAndRefusesARowOfAnotherWidth() {
        val zip = ByteArrayOutputStream()
        val row = listOf<Any?>("a\"b", null, "", 42L, 1.5, "dva\nřádky") + List(17) { null }
        assertEquals(CsvExport.Counts(1, 0), CsvExport.archive(zip) { sql, _, emit -> if (sql == CsvExport.evidenceSql) emit(row) })
        assertEquals("\"a\"\"b\";;\"\";42;1.5;\"dva\nřádky\"" + ";".repeat(17) + "\r\n", unzip(zip.toByteArray()).getValue("evidence_records.csv").substringAfter("\r\n"))
        assertThrows(IllegalStateException::class.java) { CsvExport.archive(ByteArrayOutputStream()) { _, _, emit -> emit(listOf("x")) } }
    }

    @Test fun aLostReplyToTheMessageIsUncertainWhileNoConnectionOrPasswordRefusesTheSend() {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val server = tls.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Answers every command, then closes instead of answering the end of the message.
        thread {
            server.accept().use { socket ->
                val input = socket.inputStream.bufferedReader()
                val output = socket.outputStream.writer()
                var data = false
                var line: String? = "220"
                while (line != null && line != ".") {
                    if (!data) output.apply { write(if (line == "DATA") "354 ok\r\n" else if (line.startsWith("AUTH")) "235 ok\r\n" else if (line == "220") "220 ok\r\n" else "250 ok\r\n") }.flush()
                    data = data || line == "DATA"
                    line = input.readLine()
                }
            }
        }
        System.setProperty("hiai.smtp", "localhost:${server.localPort}")
        val attachment = File.createTempFile("test-", ".zip", context.cacheDir)
        assertTrue(assertThrows(DirectSmtp.Failure::class.java) { DirectSmtp.send("jana@nemocnice.cz", "heslo", attachment, "a.zip") }.uncertain)
        server.close()
        val sender = MailExportSender(SmtpPasswordStore(context))
        fun refusal() = assertThrows(ExportSendFailure::class.java) { sender.send("jana@nemocnice.cz", "a.zip", CsvExportStore(context)) }
        assertSame(ExportSendFailure.MissingSmtpPassword, refusal())
        SmtpPasswordStore(context).save("heslo")
        assertSame(ExportSendFailure.TimedOut, refusal())
        assertSame(ExportSendFailure.InvalidRecipient, assertThrows(ExportSendFailure::class.java) { sender.send("jana@nemocnice", "a.zip", CsvExportStore(context)) })
    }
}
