package com.lorvino.evidence

import android.Manifest
import androidx.compose.ui.test.performTextInput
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

    private fun locations() = EventHistoryStore(context).read().records.map { it.evidence.location }

    @Test fun bedSavedWithoutAndWithALocation() {
        aim(bed(RegistryTestBatch.assets[0].key.serialNumber))
        click("E09 DEZINFEKCE")
        waitFor("Bez polohy (NO_PERMISSION)")
        node("POZNÁMKA (nepovinná)").performTextInput("po převozu")
        click("ULOŽIT")
        waitFor("ULOŽENO")
        // Granted before the camera comes back, which may read the bed again at once.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("HOTOVO")
        waitFor("MĚŘÍM POLOHU…")
        gpsFix(5f)
        waitFor("Poloha ±5 m")
        click("ULOŽIT")
        waitFor("ULOŽENO")
        assertEquals(setOf(LocationStatus.NO_PERMISSION, LocationStatus.ACQUIRED), locations().map {
            (it as? EvidenceLocation.Unavailable)?.reason ?: LocationStatus.ACQUIRED
        }.toSet())
    }

    @Test fun movementSavedAfterAFreshSyncAndRefusedByTheGate() {
        fixture.publishHistory(version = 2)
        aim(bed("NOVE-1"))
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
