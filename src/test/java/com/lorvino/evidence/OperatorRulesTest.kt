/*
 * Robolectric tests of operator rules with no screen: field checks of a manually entered profile,
 * the worker QR JSON contract, and turning a picked photo into the stored JPEG.
 */
package com.lorvino.evidence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperatorRulesTest {
    @Test fun manualProfileFieldsAreCheckedOneByOne() {
        // A valid profile; each variant below breaks one field, and errors must name exactly that
        // field, so no fault spills onto the others.
        val ok = OperatorFields("815", "Petr", "Malý", "+420 777 123-456", "petr.maly@mail.example.cz")
        assertTrue(OperatorValidation.errors(ok).isEmpty())
        listOf(
            OperatorField.ID to ok.copy(operatorId = "81a"),
            OperatorField.FIRST_NAME to ok.copy(firstName = "123"),
            OperatorField.PHONE to ok.copy(phone = "777 12a 456"),
            OperatorField.PHONE to ok.copy(phone = "777+123456"),
            OperatorField.EMAIL to ok.copy(email = "petr.example.cz"),
            OperatorField.EMAIL to ok.copy(email = "petr@localhost"),
            OperatorField.EMAIL to ok.copy(email = "a@b@example.cz"),
        ).forEach { (field, fields) -> assertEquals(fields.toString(), setOf(field), OperatorValidation.errors(fields).keys) }
    }

    @Test fun workerQrContract() {
        // The JSON body without braces or version; key is appended only where a case needs it.
        val base = """"type":"HIAI_USER","operator_id":"4711","first_name":"Jana","last_name":"Nováková","phone":"","email":"","active":true,"permissions_mask":3"""
        val key = ""","activation_key":"${SyncFixture.KEY}""""
        val v2 = UserQrContract.parse("""{"version":2,$base$key}""")
        assertEquals(SyncFixture.KEY, v2.activationKey)
        // With permissions_mask 3, E02 is allowed and E03 is not.
        assertTrue(v2.allows(EvidenceEventType.E02) && !v2.allows(EvidenceEventType.E03))
        // Version 1 carries no key and parses without one.
        assertEquals(null, UserQrContract.parse("""{"version":1,$base}""").activationKey)
        // Refused: version 1 with a key, version 2 without one, an unknown field, a repeated phone
        // field, version 3, a second object after the first, and mask 512.
        listOf("""{"version":1,$base$key}""", """{"version":2,$base}""", """{"version":2,$base$key,"x":1}""",
            """{"version":2,$base$key,"phone":""}""", """{"version":3,$base$key}""", """{"version":2,$base$key} """ + "{}",
            """{"version":2,${base.replace(":3", ":512")}$key}""").forEach { raw ->
            assertTrue(raw, runCatching { UserQrContract.parse(raw) }.isFailure)
        }
    }

    @Test fun pickedPhotosBecomeTheStoredJpegAndKeepTheirOrientation() {
        val picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A PNG has no EXIF, so its orientation reads as 1.
        assertEquals(1, PhotoInput.orientation(png))
        val stored = OperatorPhotoProcessor.normalize(png)
        OperatorPhotoRules.validateJpeg(stored)
        // The 600 px wide picture comes back 256 px wide.
        assertEquals(256, BitmapFactory.decodeByteArray(stored, 0, stored.size).width)
        val jpeg = File.createTempFile("photo", ".jpg")
        jpeg.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(jpeg).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        assertEquals(6, PhotoInput.orientation(jpeg.readBytes()))
        // The EXIF orientation is read as 6, yet such a JPEG fails validateJpeg.
        assertTrue(runCatching { OperatorPhotoRules.validateJpeg(jpeg.readBytes()) }.isFailure)
        // A GIF header makes orientation fail.
        assertTrue(runCatching { PhotoInput.orientation("GIF89a..".toByteArray()) }.isFailure)
    }
}
