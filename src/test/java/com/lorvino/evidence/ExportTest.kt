package com.lorvino.evidence

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextReplacement
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

// Jobs 12 and 13 through MainActivity: the export screen and the service screen, mail to GreenMail.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ExportTest : AppTest() {
    private val mail = startMail()
    private val operator = fixture.activate()

    @After fun stopMail() = mail.stop()

    private fun type(label: String, text: String) {
        waitFor(label)
        node(label).performTextReplacement(text)
        app.waitForIdle()
    }

    private fun attachment() = (mail.receivedMessages.single().content as MimeMultipart).getBodyPart(0)

    @Test fun recipientIsSavedAndAMalformedOneRefusedAndSendingWaitsForAPassword() {
        click("EXPORT DAT")
        waitFor("Odesílání zatím není připraveno. Kontaktuj správce.")
        type("E-mail", "jana@nemocnice")
        node("ULOŽIT ADRESU").assertIsNotEnabled()
        type("E-mail", " jana@nemocnice.cz ")
        click("ULOŽIT ADRESU")
        waitFor("Příjemce: jana@nemocnice.cz")
        assertEquals("jana@nemocnice.cz", ExportRecipientStore(context).load())
        node("ODESLAT EXPORT").assertIsNotEnabled()
    }

    @Test fun exportZipIsSavedToThePickedFile() {
        val identity = (Gs1Parser.parse("01${RegistryTestBatch.GTIN}1125070921${RegistryTestBatch.assets[0].key.serialNumber}") as Gs1Parser.Result.Success).identity
        val record = EvidenceRecord.create(identity, null, 1_700_000_000_000, "Europe/Prague", operator, EvidenceLocation.Unavailable(LocationStatus.NO_PERMISSION))
        DatabaseEngine(context).writeEvidence(EventWriteRecord(record, EventDetails(EvidenceEventType.E09, "po servisu")))
        click("EXPORT DAT")
        click("ULOŽIT SOUBOR DO TELEFONU")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("HI_AI_EVIDENCE_4711_\\d{8}_\\d{6}_\\d{3}\\.zip")))
        val target = File(context.filesDir, "export.zip").apply { writeBytes(ByteArray(100_000)) }
        app.runOnUiThread { shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) }
        waitFor("Export uložen.")
        assertEquals(2, ZipFile(target).use { it.size() })
        val csv = unzip(target.readBytes())
        assertEquals(listOf("evidence_records.csv", "inventory_sessions.csv"), csv.keys.toList())
        val evidence = csv.getValue("evidence_records.csv").split("\r\n")
        assertEquals("\uFEFF" + CsvExport.evidenceColumns.joinToString(";") { "\"$it\"" }, evidence[0])
        assertTrue(evidence[1], evidence[1].endsWith(";\"E09\";\"po servisu\";"))
        assertEquals(3, evidence.size)
        assertEquals(listOf("\uFEFF" + CsvExport.sessionColumns.joinToString(";") { "\"$it\"" }, ""), csv.getValue("inventory_sessions.csv").split("\r\n"))
    }

    @Test fun exportIsMailedWithTheStoredPasswordAndRefusedWithAWrongOne() {
        ExportRecipientStore(context).save("jana@nemocnice.cz")
        SmtpPasswordStore(context).save("spatne-heslo")
        click("EXPORT DAT")
        click("ODESLAT EXPORT")
        waitFor("Mail server odeslání nepřijal.")
        assertEquals(0, mail.receivedMessages.size)
        SmtpPasswordStore(context).save(MAIL_PASSWORD)
        click("ODESLAT EXPORT")
        waitFor("Export byl odeslán.")
        assertEquals("jana@nemocnice.cz", mail.receivedMessages.single().allRecipients.single().toString())
        assertTrue(attachment().fileName.matches(Regex("HI_AI_EVIDENCE_4711_\\d{8}_\\d{6}_\\d{3}\\.zip")))
        assertEquals(listOf("evidence_records.csv", "inventory_sessions.csv"), unzip(attachment().inputStream.readBytes()).keys.toList())
    }

    @Test fun serviceScreenSetsThePinStoresThePasswordSendsTheTestMailAndLogsIn() {
        click("SERVICE MODE")
        type("Servisní PIN", "123456")
        type("Potvrzení PINu", "123456")
        click("NASTAVIT PIN")
        waitFor("SMTP heslo není nastaveno.")
        type("SMTP heslo", MAIL_PASSWORD)
        click("ULOŽIT SMTP HESLO")
        waitFor("SMTP heslo uloženo.")
        assertEquals(MAIL_PASSWORD, SmtpPasswordStore(context).load())
        click("ODESLAT KONTROLNÍ ZPRÁVU")
        waitFor("Kontrolní zpráva odeslána na sender@mail.example")
        assertEquals("HI_AI_EVIDENCE_TEST.zip", attachment().fileName)
        assertEquals(listOf("evidence_records.csv", "inventory_sessions.csv"), unzip(attachment().inputStream.readBytes()).keys.toList())
        click("ZPĚT NA HLAVNÍ OBRAZOVKU")
        click("SERVICE MODE")
        type("Servisní PIN", "654321")
        click("ODEMKNOUT")
        waitFor("Nesprávný PIN.")
        type("Servisní PIN", "123456")
        click("ODEMKNOUT")
        waitFor("SMTP heslo uloženo.")
    }
}

internal fun unzip(bytes: ByteArray): Map<String, String> = ZipInputStream(bytes.inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().toString(Charsets.UTF_8) }
}
