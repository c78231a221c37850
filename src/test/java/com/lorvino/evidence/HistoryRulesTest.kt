/*
 * Robolectric checks of the history layer under the screens: paging of stored evidence, decoding
 * of raw row value lists into history and detail records, and the choice of a detail's sync
 * status. Evidence is written through DatabaseEngine and read back through EventHistoryStore, or
 * hand-built rows go straight to the decoders.
 */
package com.lorvino.evidence

import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Paging of the history and decoding of its rows and of one record's detail and sync state.
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    private val fixture = SyncFixture()
    /**
     * Must follow fixture, since activation needs its server and context.
     */
    private val operator = fixture.activate()

    @After fun close() = fixture.close()

    private fun record(at: Long) = EvidenceRecord.create(
        (Gs1Parser.parse("01${RegistryTestBatch.GTIN}1125070921H-42") as Gs1Parser.Result.Success).identity,
        null, at, "Europe/Prague", operator, EvidenceLocation.Unavailable(LocationStatus.TIMEOUT))

    @Test fun pagesAreNewestFirstTenAtATimeWithTiesByRecordId() {
        // Integer division pairs the times: it = 2 and 3 both get offset 1000 ms, up to 20 and 21
        // at 10000 ms, so ten ties test the recordId order.
        val saved = (1..21).map { record(1_700_000_000_000 + (it / 2) * 1000L) }
        saved.forEach { DatabaseEngine(fixture.context).writeEvidence(EventWriteRecord(it, EventDetails(EvidenceEventType.E09, null))) }
        // 21 records give pages of 10, 10, 1 and 0; hasNext is true only while records remain
        // after the page.
        val pages = (0..3).map { EventHistoryStore(fixture.context).read(it) }
        assertEquals(listOf(true, true, false, false), pages.map { it.hasNext })
        assertEquals(listOf(10, 10, 1, 0), pages.map { it.records.size })
        assertEquals(saved.sortedWith(compareByDescending<EvidenceRecord> { it.scannedAtMillis }.thenByDescending { it.recordId }),
            pages.flatMap { page -> page.records.map { it.evidence } })
        assertTrue(runCatching { EventHistoryStore(fixture.context).read(-1) }.isFailure)
    }

    @Test fun rowsDecodeOnlyWhenTypeNoteAndSessionAgree() {
        val e07 = record(1_700_000_000_000)
        val row = EventWrite.values(EventWriteRecord(e07, EventDetails(EvidenceEventType.E07, "ok")))
        assertEquals(EventHistoryRecord(e07, EventDetails(EvidenceEventType.E07, "ok")), EventHistoryRead.decode(row))
        // Empty type and note slots give a record without details; a note without a type, or type
        // E10 with a note, must fail.
        assertEquals(EventHistoryRecord(e07, null), EventHistoryRead.decode(row.take(20) + listOf(null, null)))
        listOf(row.take(20) + listOf(null, "ok"), row.take(20) + listOf("E10", "ok"))
            .forEach { assertTrue(runCatching { EventHistoryRead.decode(it) }.isFailure) }

        val session = UUID.randomUUID().toString()
        fun detail(r: List<Any?>, owner: String) = EvidenceDetailRead.decode(r + session + listOf("OPEN", owner, e07.appInstanceId))
        assertEquals(InventoryStatus.OPEN, detail(row, e07.operatorId).inventoryStatus)
        // A session owner other than the record's operatorId fails, as does an E09 row with no
        // note.
        assertTrue(runCatching { detail(row, "9999") }.isFailure)
        assertTrue(runCatching { detail(row.take(20) + listOf("E09", null), e07.operatorId) }.isFailure)
    }

    @Test fun syncStateNamesOnlyConsistentJournalStates() {
        // Positional arguments are inventory status or null, a flag and a count; the flag alone
        // gives CONFIRMED, and FINISHED with count 1 gives PENDING.
        assertEquals(listOf(DetailSyncStatus.NOT_QUEUED, DetailSyncStatus.PENDING, DetailSyncStatus.CONFIRMED, DetailSyncStatus.OPEN_INVENTORY),
            listOf(DetailSyncStatus.resolve(null, false, 0), DetailSyncStatus.resolve(InventoryStatus.FINISHED, false, 1),
                DetailSyncStatus.resolve(null, true, 0), DetailSyncStatus.resolve(InventoryStatus.OPEN, false, 0)))
        // These mixed values all resolve to UNKNOWN.
        listOf(DetailSyncStatus.resolve(null, false, 2), DetailSyncStatus.resolve(null, true, 1), DetailSyncStatus.resolve(InventoryStatus.OPEN, false, 1))
            .forEach { assertEquals(DetailSyncStatus.UNKNOWN, it) }
    }
}
