/*
 * Compose flow tests of the standalone inventory and the live scan check. Construction activates
 * the operator, merges the test registry and grants camera and fine location, so the screens open
 * without prompts. aim is called with each code the next scan should read, and gpsFix supplies the
 * location.
 */
package com.lorvino.evidence

import android.Manifest
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
    /**
     * A serial whose key the merged registry lacks.
     */
    private val unknown = RegistryTestBatch.foreignKey.serialNumber

    @Test fun inventoryIsStartedLocatedScannedResumedAndFinished() {
        aim(bed(serial1))
        click("INVENTURA")
        click("ZAHÁJIT INVENTURU")
        waitFor("MĚŘÍM POLOHU INVENTURY…")
        gpsFix(6f)
        // The inventory location comes from the 6 m fix; with the camera already aimed, the first
        // scan saves serial1.
        waitFor("Poloha inventury ±6 m")
        waitFor("ULOŽENO – $serial1")
        click("DALŠÍ SKEN")
        waitFor("JIŽ EVIDOVÁNO – $serial1")
        aim(bed(unknown))
        click("DALŠÍ SKEN")
        waitFor("LŮŽKO NENÍ V REGISTRU – $unknown")
        // The note waits for the next newly saved bed, serial2.
        node("Poznámka k příštímu novému lůžku").performTextInput("bez matrace")
        aim(bed(serial2))
        click("DALŠÍ SKEN")
        waitFor("ULOŽENO – $serial2")
        System.clearProperty("hiai.camera.frame")

        // Leaving by the menu keeps the session open; reopening resumes it with both beds counted.
        click("PŘERUŠIT / MENU")
        click("INVENTURA")
        waitFor("Naskenováno lůžek: 2")
        waitFor("$serial1, $serial2")
        click("POZNÁMKA")
        node("Poznámka k inventuře").performTextInput("sklad B")
        click("HOTOVO")
        click("UKONČIT INVENTURU")
        waitFor("INVENTURA UKONČENA")

        // History lists serial2 with the note above serial1 without one; both are E07 with the
        // acquired fix, and no open session is left to resume.
        val records = EventHistoryStore(context).read().records
        assertEquals(listOf(serial2 to "bez matrace", serial1 to null), records.map { it.evidence.identity.serialNumber to it.details?.note })
        assertTrue(records.all { it.details?.type == EvidenceEventType.E07 && it.evidence.location is EvidenceLocation.Acquired })
        assertEquals(null, InventoryStore(context).resume(OperatorStore(context).load()!!))
    }

    /**
     * Each code is only looked up, so history stays empty.
     */
    @Test fun liveCheckShowsKnownUnknownAndUnreadableCodesAndStoresNothing() {
        aim(bed(serial1))
        click("TEST SKENU")
        waitFor("LŮŽKO V REGISTRU")
        waitFor(serial1)
        aim(bed(unknown))
        node("DALŠÍ KONTROLA").performClick() // this screen does not scroll
        waitFor("LŮŽKO NENÍ V REGISTRU")
        waitFor(unknown)
        aim("HI-AI 4711")
        node("DALŠÍ KONTROLA").performClick()
        waitFor("NEPLATNÁ GS1 IDENTIFIKACE")
        assertTrue(EventHistoryStore(context).read().records.isEmpty())
    }
}
