package com.lorvino.evidence

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.datamatrix.DataMatrixWriter
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The standalone inventory and the live registry check, from the main screen menu.
@RunWith(RobolectricTestRunner::class)
class InventoryTest : AppTest() {
    init {
        fixture.activate()
        CleanupStore(context).preview() // the one-time cleanup gate ran before the registry came
        DatabaseEngine(context).mergeRegistry(RegistryTestBatch.assets, UUID.randomUUID().toString(), 1_700_000_000_000)
        shadowOf(fixture.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private val serial1 = RegistryTestBatch.assets[0].key.serialNumber
    private val serial2 = RegistryTestBatch.assets[1].key.serialNumber
    private val unknown = RegistryTestBatch.foreignKey.serialNumber

    private fun bed(serial: String) = "\u001D01${RegistryTestBatch.GTIN}1125070921$serial"

    // Shows the camera stand-in a Data Matrix of text, centred with a quiet zone.
    private fun frame(text: String) {
        val matrix = DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0)
        val scale = 8
        val width = (matrix.width + 8) * scale
        val height = (matrix.height + 8) * scale
        val pixels = IntArray(width * height) { i ->
            val x = i % width / scale - 4
            val y = i / width / scale - 4
            if (x in 0 until matrix.width && y in 0 until matrix.height && matrix[x, y]) 0xFF000000.toInt() else -1
        }
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("hiai.camera.frame", file.path)
    }

    @Test fun inventoryIsStartedLocatedScannedResumedAndFinished() {
        frame(bed(serial1))
        click("INVENTURA")
        click("ZAHÁJIT INVENTURU")
        waitFor("MĚŘÍM POLOHU INVENTURY…")
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = 50.08
            longitude = 14.42
            accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor("Poloha inventury ±6 m")
        waitFor("ULOŽENO – $serial1")
        click("DALŠÍ SKEN")
        waitFor("JIŽ EVIDOVÁNO – $serial1")
        frame(bed(unknown))
        click("DALŠÍ SKEN")
        waitFor("LŮŽKO NENÍ V REGISTRU – $unknown")
        node("Poznámka k příštímu novému lůžku").performTextInput("bez matrace")
        frame(bed(serial2))
        click("DALŠÍ SKEN")
        waitFor("ULOŽENO – $serial2")
        System.clearProperty("hiai.camera.frame")

        click("PŘERUŠIT / MENU")
        click("INVENTURA")
        waitFor("Naskenováno lůžek: 2")
        waitFor("$serial1, $serial2")
        click("POZNÁMKA")
        node("Poznámka k inventuře").performTextInput("sklad B")
        click("HOTOVO")
        click("UKONČIT INVENTURU")
        waitFor("INVENTURA UKONČENA")

        val records = EventHistoryStore(context).read().records
        assertEquals(listOf(serial2 to "bez matrace", serial1 to null), records.map { it.evidence.identity.serialNumber to it.details?.note })
        assertTrue(records.all { it.details?.type == EvidenceEventType.E07 && it.evidence.location is EvidenceLocation.Acquired })
        assertEquals(null, InventoryStore(context).resume(OperatorStore(context).load()!!))
    }

    @Test fun liveCheckShowsKnownUnknownAndUnreadableCodesAndStoresNothing() {
        frame(bed(serial1))
        click("TEST SKENU")
        waitFor("LŮŽKO V REGISTRU")
        waitFor(serial1)
        frame(bed(unknown))
        node("DALŠÍ KONTROLA").performClick() // this screen does not scroll
        waitFor("LŮŽKO NENÍ V REGISTRU")
        waitFor(unknown)
        frame("HI-AI 4711")
        node("DALŠÍ KONTROLA").performClick()
        waitFor("NEPLATNÁ GS1 IDENTIFIKACE")
        assertTrue(EventHistoryStore(context).read().records.isEmpty())
    }
}
