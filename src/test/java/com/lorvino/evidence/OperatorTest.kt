/*
 * Compose tests of how an operator comes to exist: the manual registration form, activation from a
 * worker QR read by the camera or from a picked picture, and adding and removing the profile
 * photo. Results are checked on screen and through OperatorStore and UserAccess.
 */
package com.lorvino.evidence

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OperatorTest : AppTest() {
    /**
     * A version 2 worker QR with the fixture's activation key and permissions_mask 511.
     */
    private val qr = """{"type":"HIAI_USER","version":2,"operator_id":"4711","first_name":"Jana","last_name":"Nováková",""" +
        """"phone":"","email":"","active":true,"permissions_mask":511,"activation_key":"${SyncFixture.KEY}"}"""

    @Test fun registerByFormRefusingAWrongField() {
        waitFor("Uložit profil")
        listOf("Numer ID" to "815", "Jméno" to "Petr", "Příjmení" to "Malý", "Telefon" to "+420 777 123 456", "E-mail" to "petr@")
            .forEach { (label, value) -> node(label).performTextInput(value) }
        click("Uložit profil")
        // An incomplete e-mail shows its message, and nothing is stored until the form passes.
        waitFor("Zadej platný e-mail.")
        assertNull(OperatorStore(context).load())
        // The e-mail field is found by its current text and completed.
        node("petr@").performTextInput("example.cz")
        click("Uložit profil")
        waitFor("Petr Malý (815)")
        assertEquals("petr@example.cz", OperatorStore(context).load()!!.fields.email)
        // Access is revoked and then the profile is edited: the new name is saved and
        // accessRevoked stays true.
        OperatorStore(context).revoke(OperatorStore(context).load()!!)
        click("PROFIL PRACOVNÍKA")
        node("Jméno").performTextReplacement("Pavel")
        click("Uložit profil")
        waitFor("Pavel Malý (815)")
        assertTrue(OperatorStore(context).load()!!.accessRevoked)
    }

    @Test fun activateByWorkerQrFromTheCamera() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        aim(qr, BarcodeFormat.QR_CODE)
        click("Načíst zaměstnance QR")
        click("AKTIVOVAT NASTAVENÍ")
        waitFor("Jana Nováková (4711)")
        // The mask from the QR is stored as is.
        assertEquals(511, OperatorStore(context).load()!!.permissionsMask)
    }

    @Test fun activateByWorkerQrFromAPickedPicture() {
        click("Načíst zaměstnance QR")
        click("NAČÍST QR Z OBRÁZKU")
        // First a version 1 QR: the version is rewritten, everything from activation_key on is cut
        // and the brace restored; it is not accepted, and a retry is offered.
        pick(picture(qr.replace("\"version\":2", "\"version\":1").substringBefore(",\"activation_key\"") + "}", BarcodeFormat.QR_CODE))
        click("ZKUSIT ZNOVU")
        click("NAČÍST QR Z OBRÁZKU")
        pick(picture(qr, BarcodeFormat.QR_CODE))
        click("AKTIVOVAT NASTAVENÍ")
        waitFor("Jana Nováková (4711)")
        // Activation from the picture leaves an access token.
        assertTrue(UserAccess.token(context) != null)
    }

    @Test fun photoPickedPreviewedConfirmedShownAndDeleted() {
        fixture.activate()
        click("PROFIL PRACOVNÍKA")
        click("Správa fotky")
        click("VLOŽIT FOTOGRAFII")
        val photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.rgb(30, 90, 160)) }
        pick(File.createTempFile("photo", ".jpg").also { file -> file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } })
        waitFor("NÁHLED – dosud neuloženo")
        click("POTVRDIT A ULOŽIT FOTOGRAFII")
        click("ZPĚT DO PROFILU")
        click("Zpět na skenování")
        // Waits up to 10 s for the photo to appear on the main screen.
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Fotografie pracovníka")).fetchSemanticsNodes().isNotEmpty() }
        click("PROFIL PRACOVNÍKA")
        click("Správa fotky")
        click("ODSTRANIT FOTOGRAFII")
        // Deletion needs a second confirmation.
        click("ODSTRANIT")
        waitFor("VLOŽIT FOTOGRAFII")
    }
}
