package com.lorvino.evidence

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 8 from the main screen: plans come from the sync stand-in, beds are shown to the camera
// stand-in as Data Matrix pictures.
@RunWith(RobolectricTestRunner::class)
class TaskTest : AppTest() {
    /**
     * Activated while the test instance is built, so every test runs as this operator.
     */
    private val operator = fixture.activate()

    init {
        // Camera permission is granted for every test. Location permission is granted only by the
        // tests that measure a position.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After fun noFrame() { System.clearProperty("hiai.camera.frame") }

    // After the start gates, so the test registry's one-time cleanup gate has passed.
    private fun deliver(vararg plans: String) {
        waitFor("MOJE ÚKOLY", timeout = 30_000)
        plans.forEach(server::addPlan)
        fixture.publishRegistry()
        fixture.sync()
    }

    /**
     * Serials are padded to two digits: 1 gives 250543-1-10/01, and 99 gives 250543-1-10/99.
     */
    private fun serial(n: Int) = "250543-1-10/%02d".format(n)

    // Points the camera at bed n of the test batch (99 is not in the registry).
    private fun show(n: Int) = System.setProperty("hiai.camera.frame", picture("\u001D01${RegistryTestBatch.GTIN}11250709" + "21${serial(n)}").path)

    private fun type(label: String, text: String) {
        waitFor(label)
        app.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    }

    private fun evidence(n: Int) = InventoryStore(context).withConnection {
        // Each row comes back as event type, note and location status. Callers take single(), so a
        // bed must have exactly one record.
        it.query("SELECT event_type,event_note,location_status FROM evidence_records WHERE serial_number=?", listOf(serial(n)))
    }

    private fun openPlan(tile: String, start: String) {
        click(tile)
        click("Otevřít")
        click(start)
    }

    @Test fun homeCountsOpenPlansPerKind() {
        deliver(fixture.plan(), fixture.plan(id = PLAN2), fixture.plan(id = PLAN3, kind = "BTK"))
        // A home tile shows how many open plans of its kind there are: two inventories, one BTK
        // and no SERVIS plan.
        app.waitUntil(15_000) { app.onAllNodes(hasText("INVENTURY") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasText("BTK") and hasText("1")).assertExists()
        app.onNode(hasText("SERVIS") and hasText("0")).assertExists()
    }

    @Test fun listShowsOnlyTheChosenKind() {
        deliver(fixture.plan(), fixture.plan(id = PLAN3, kind = "BTK"))
        click("BTK")
        waitFor("Plán BTK")
        app.onNode(hasText("Plán INVENTURA")).assertDoesNotExist()
        click("INVENTURY")
        waitFor("Plán INVENTURA")
        app.onNode(hasText("Plán BTK")).assertDoesNotExist()
    }

    @Test fun planDetailListsItsBedsAndOpensTheBedCard() {
        deliver(fixture.plan())
        click("INVENTURY")
        click("Otevřít")
        waitFor("ZAHÁJIT INVENTURU")
        // The bed list can be longer than the screen, so the list scrolls to the GTIN:serial row
        // before it is clicked.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("${RegistryTestBatch.GTIN}:${serial(2)}"))
        click("${RegistryTestBatch.GTIN}:${serial(2)}")
        waitFor("KARTA LŮŽKA")
        waitFor("LŮŽKO V REGISTRU | výroba 2025-07-09")
        // No master state has been published for the bed, so the card shows that it is
        // unavailable, and that there are no history events.
        waitFor("MASTER stav lůžka není dostupný", substring = true)
        waitFor("Žádné dostupné historické události.")
        waitFor("INVENTURY | Plán INVENTURA | 2025-07-10 | NOVÝ")
        click("‹ ZPĚT")
        app.onNode(hasText("KARTA LŮŽKA")).assertDoesNotExist()
    }

    @Test fun inventoryRunTakesOneLocationScansBedsAndFinishesWithANote() {
        deliver(fixture.plan())
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openPlan("INVENTURY", "ZAHÁJIT INVENTURU")
        waitFor("Získávám polohu inventury…")
        click("Zrušit měření") // the session's one location is then recorded as cancelled
        // Bed 1 is in the registry and is saved. Bed 99 is not, and is reported as found outside
        // the registry. The counter is out of 3 for the default plan.
        listOf(1 to "ULOŽENO", 99 to "NALEZENO MIMO REGISTR").forEachIndexed { index, (bed, receipt) ->
            show(bed)
            waitFor("Uložit (${index + 1}/3)")
            // Clearing the frame as soon as the button appears stops the camera from scanning the
            // same bed again while it is saved.
            System.clearProperty("hiai.camera.frame")
            click("Uložit (${index + 1}/3)")
            waitFor("$receipt – ${serial(bed)}")
        }
        click("Ukončit inventuru")
        type("Poznámka", "2 a 3 v opravně")
        click("Ukončit")
        waitFor("UKONČENO LOKÁLNĚ")
        val view = TaskExecutionStore(context).view(SyncFixture.PLAN, operator)
        assertEquals("2 a 3 v opravně", view.run?.note)
        // Only bed 99 is kept as unknown, identified by GTIN and serial.
        assertEquals(setOf(RegistryKey(RegistryTestBatch.GTIN, serial(99))), view.unknown)
        // Bed 1's record is E07 with no note, and it carries the run's single location, recorded
        // as cancelled.
        assertEquals(listOf("E07", null, "CANCELLED"), evidence(1).single())
    }

    @Test fun btkRunMeasuresEachScanAndSavesTheChosenResultAsE06() {
        deliver(fixture.plan(kind = "BTK", serials = listOf(1, 2)))
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openPlan("BTK", "ZAHÁJIT BTK")
        show(1)
        waitFor("Získávám GPS…")
        // A GPS fix with 4.5 m accuracy and current wall-clock and elapsed-time stamps, sent while
        // the screen is waiting for a position.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.08; longitude = 14.42; accuracy = 4.5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor("GPS získána")
        type("Popis provedené práce (povinný)", "kontrola bez závad")
        click("VYHOVĚLO")
        System.clearProperty("hiai.camera.frame")
        click("Uložit (1/2)")
        waitFor("E06 ULOŽENO – ${serial(1)} | VYHOVĚLO")
        // BTK stores the chosen result in the note as RESULT=PASS, and the location as ACQUIRED.
        assertEquals(listOf("E06", "RESULT=PASS", "ACQUIRED"), evidence(1).single())
    }

    @Test fun anInterruptedRunKeepsItsReasonAndResumes() {
        deliver(fixture.plan(kind = "SERVIS", serials = listOf(1)))
        openPlan("SERVIS", "ZAHÁJIT SERVIS")
        click("Přerušit úkol")
        type("Důvod přerušení", "chybí díl")
        click("Přerušit")
        // The interruption reason is kept as the run's note, and resuming returns to the run with
        // its single bed still open.
        click("POKRAČOVAT V ÚKOLU")
        waitFor("Ukončit úkol (zbývá 1)")
        assertEquals("chybí díl", TaskExecutionStore(context).view(SyncFixture.PLAN, operator).run?.note)
    }

    @Test fun aFinishedRunShowsItsReceiptAfterSync() {
        deliver(fixture.plan(serials = listOf(1)))
        // The run is done on the store directly, so the UI part of this test covers only SYNC and
        // the receipt it brings.
        TaskExecutionStore(context).run {
            start(SyncFixture.PLAN, operator)
            location(SyncFixture.PLAN, operator, EvidenceLocation.Unavailable(LocationStatus.CANCELLED))
            finish(SyncFixture.PLAN, operator, "lůžko nenalezeno")
        }
        click("SYNC")
        waitFor("SYNC OK")
        click("INVENTURY")
        // After the sync, the list shows the run as taken over in WIN, and the plan detail shows
        // the ACK-W receipt.
        waitFor("UKONČENO – PŘEVZATO VE WIN")
        click("Otevřít")
        waitFor("ACK-W | Převzato ve WIN")
    }

    companion object {
        /**
         * Fixed ids for the extra plans, so a test can deliver several plans at once.
         */
        const val PLAN2 = "6f1c1c0e-8a8f-4e4b-9b1a-0d2b5c7e9a12"
        const val PLAN3 = "6f1c1c0e-8a8f-4e4b-9b1a-0d2b5c7e9a13"
    }
}
