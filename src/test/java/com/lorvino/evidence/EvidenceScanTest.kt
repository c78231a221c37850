package com.lorvino.evidence

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvidenceScanTest : AppTest() {
    init {
        fixture.activate()
        shadowOf(fixture.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After fun noCamera() { System.clearProperty("hiai.camera.frame") }

    private fun aim(serial: String) =
        System.setProperty("hiai.camera.frame", picture("\u001D01${RegistryTestBatch.GTIN}1125070921$serial").path)

    private fun locations() = EventHistoryStore(context).read().records.map { it.evidence.location }

    @Test fun bedSavedWithoutAndWithALocation() {
        aim(RegistryTestBatch.assets[0].key.serialNumber)
        click("E09 DEZINFEKCE")
        waitFor("Bez polohy (NO_PERMISSION)")
        node("POZNÁMKA (nepovinná)").performTextInput("po převozu")
        click("ULOŽIT")
        waitFor("ULOŽENO")
        // Granted before the camera comes back, which may read the bed again at once.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click("HOTOVO")
        waitFor("MĚŘÍM POLOHU…")
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.08; longitude = 14.42; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor("Poloha ±5 m")
        click("ULOŽIT")
        waitFor("ULOŽENO")
        assertEquals(setOf(LocationStatus.NO_PERMISSION, LocationStatus.ACQUIRED), locations().map {
            (it as? EvidenceLocation.Unavailable)?.reason ?: LocationStatus.ACQUIRED
        }.toSet())
    }

    @Test fun movementSavedAfterAFreshSyncAndRefusedByTheGate() {
        fixture.publishHistory(version = 2)
        aim("NOVE-1")
        click("E01 PŘÍJEM NA SKLAD")
        waitFor("Bez polohy", substring = true)
        click("ULOŽIT")
        waitFor("ULOŽENO", timeout = 60_000)
        click("HOTOVO")
        click("ZPĚT DO MENU")
        click("E02 VÝDEJ ZE SKLADU")
        waitFor("Bez polohy", substring = true)
        click("ULOŽIT")
        waitFor("SP STOP – Neschválený majetek – pouze první příjem ke schválení.", timeout = 60_000)
    }
}
