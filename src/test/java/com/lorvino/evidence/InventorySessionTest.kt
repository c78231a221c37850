/*
 * Drives InventoryStore directly, without screens, in the order a session needs: a registry,
 * start, one location, scans, finish. Each rule breach surfaces as an IllegalStateException whose
 * exact message is compared. Sessions are tied to the operator's id and profile revision, and a
 * change of the registry stops further scans.
 */
package com.lorvino.evidence

import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The session rules under the standalone inventory screen: owner, status, duplicate scan, finish.
@RunWith(RobolectricTestRunner::class)
class InventorySessionTest {
    private val fixture = SyncFixture()
    private val operator = fixture.activate()
    private val store = InventoryStore(fixture.context)
    private val nowhere = EvidenceLocation.Unavailable(LocationStatus.NO_PERMISSION)

    @After fun close() = fixture.close()

    /**
     * Merges the given assets under a fresh random UUID string and the current time.
     */
    private fun registry(assets: List<RegistryAsset>) =
        DatabaseEngine(fixture.context).mergeRegistry(assets, UUID.randomUUID().toString(), System.currentTimeMillis())

    /**
     * A GS1 bed string led by a group separator: test GTIN, date 250709, and serial 250543-1-10/
     * with n padded to two digits, so bed(1) ends in /01.
     */
    private fun bed(n: Int) = InventoryCapture(
        "\u001D01${RegistryTestBatch.GTIN}1125070921250543-1-10/${n.toString().padStart(2, '0')}", null, System.currentTimeMillis(), "Europe/Prague")

    /**
     * Fails unless the action throws IllegalStateException, and returns its message for
     * comparison.
     */
    private fun failure(action: () -> Any?) = assertThrows(IllegalStateException::class.java) { action() }.message

    private fun started(): String {
        registry(RegistryTestBatch.assets)
        return store.start(operator).session.sessionId
    }

    @Test fun scanNeedsTheLocationSavesEachBedOnceAndStopsWhenTheRegistryChanges() {
        assertEquals("Registr není připraven nebo jej nelze přečíst.", failure { store.start(operator) })
        val id = started()
        // Scanning waits until the session's location is settled.
        assertEquals("Poloha inventury ještě není uzavřena.", failure { store.scan(operator, id, bed(1), null) })
        store.location(operator, id, nowhere)
        // Only the first location counts.
        assertEquals(nowhere, store.location(operator, id, EvidenceLocation.Unavailable(LocationStatus.TIMEOUT)).session.location)

        // The first bed is saved, its repeat flagged, bed 11 is unknown, and a non-GS1 raw value
        // is invalid.
        val statuses = listOf(bed(1), bed(1), bed(11), bed(1).copy(raw = "HI-AI")).map { store.scan(operator, id, it, "poznámka").status }
        assertEquals(listOf(InventoryScanStatus.SAVED, InventoryScanStatus.DUPLICATE, InventoryScanStatus.NOT_FOUND, InventoryScanStatus.INVALID), statuses)
        // Adding the foreign key changes the registry; the open session then refuses bed 2, and
        // its progress still lists only bed 1.
        registry(RegistryTestBatch.assets + RegistryAsset(RegistryTestBatch.foreignKey, RegistryTestBatch.DATE))
        val changed = store.scan(operator, id, bed(2), null)
        assertEquals(InventoryScanStatus.NOT_READY, changed.status)
        assertEquals(listOf("250543-1-10/01"), changed.progress.serials)
    }

    @Test fun finishedSessionTakesNothingMoreAndTheNextStartIsNew() {
        val id = started()
        store.location(operator, id, nowhere)
        store.scan(operator, id, bed(1), null)
        val finished = store.finish(operator, id, "sklad B").session
        assertEquals(InventoryStatus.FINISHED to "sklad B", finished.status to finished.note)
        // A second finish returns the same session, and the new note is ignored.
        assertEquals(finished, store.finish(operator, id, "jinak").session)
        failure { store.scan(operator, id, bed(2), null) }
        failure { store.note(operator, id, "později") }
        // A finished session is not resumed, and start opens a new, empty one.
        assertNull(store.resume(operator))
        val next = store.start(operator)
        assertNotEquals(id, next.session.sessionId)
        assertEquals(0, next.count)
    }

    @Test fun openSessionBelongsToItsOperatorAndProfile() {
        val id = started()
        assertEquals(id, store.resume(operator)?.session?.sessionId)
        // The same profile with another operator id is refused for resume and location, as is a
        // changed profileRevision.
        val other = operator.copy(fields = operator.fields.copy(operatorId = "4712"))
        assertEquals("Rozpracovaná inventura patří jinému pracovníkovi.", failure { store.resume(other) })
        assertEquals("Identita pracovníka se změnila.", failure { store.location(other, id, nowhere) })
        assertEquals("Profil pracovníka se změnil. Otevři inventuru znovu.", failure { store.location(operator.copy(profileRevision = 9), id, nowhere) })
    }
}
