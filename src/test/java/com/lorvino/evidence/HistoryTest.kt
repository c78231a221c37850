/*
 * Compose screen tests of the evidence history and detail, run under Robolectric through AppTest,
 * whose fixture, app, context and click and waitFor helpers they use. Evidence is seeded straight
 * through DatabaseEngine before the screens are opened.
 */
package com.lorvino.evidence

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// History and evidence detail (job 11), opened from the main screen's menu.
@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {
    private val operator = fixture.activate()

    /**
     * Writes one E09 record with the given note; all records share one bed identity, so only note
     * and time differ.
     */
    private fun save(note: String, at: Long = 1_700_000_000_000): EvidenceRecord {
        val identity = (Gs1Parser.parse("01${RegistryTestBatch.GTIN}1125070921H-42") as Gs1Parser.Result.Success).identity
        val record = EvidenceRecord.create(identity, null, at, "Europe/Prague", operator, EvidenceLocation.Unavailable(LocationStatus.NO_PERMISSION))
        DatabaseEngine(context).writeEvidence(EventWriteRecord(record, EventDetails(EvidenceEventType.E09, note)))
        return record
    }

    // The pager sits below the scrolled list.
    private fun press(text: String) = node(text).performClick().also { app.waitForIdle() }

    /**
     * Checks the current tree without waiting; hasText matches the whole text by default.
     */
    private fun shown(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Notes 1 to 12 are saved one minute apart, so 12 is newest and heads page one.
     */
    @Test fun dozenEventsPageNewestFirst() {
        (1..12).forEach { save("záznam $it", 1_700_000_000_000 + it * 60_000L) }
        click("HISTORIE")
        waitFor("záznam 12")
        // Ten rows fit the first page, 12 down to 3; 2 and 1 move to page two.
        assertTrue(shown("záznam 3") && !shown("záznam 2") && shown("E09 · DEZINFEKCE") && shown("Uloženo · Bez GPS"))
        press("DALŠÍ STRANA")
        waitFor("záznam 1")
        assertTrue(shown("Stránka 2") && shown("záznam 2") && !shown("záznam 3"))
        press("ZAVŘÍT HISTORII")
        waitFor("HISTORIE")
    }

    @Test fun detailCopiesAFieldAndFollowsTheSyncState() {
        waitFor("HISTORIE")
        fixture.sync() // waits out the SYNC the main screen starts with; the journal exists from then on
        val record = save("po servisu")
        click("HISTORIE")
        click("OTEVŘÍT DETAIL ›")
        // Seeded after the first sync, the record has not yet entered the journal.
        waitFor("Stav odeslání: DOSUD NEZAŘAZENO K ODESLÁNÍ")
        click("record_id: ${record.recordId}")
        waitFor("Zkopírováno: record_id")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(record.recordId, clip.getItemAt(0).text.toString())

        // The second sync sends it, and the open detail changes state without being reopened.
        fixture.sync()
        waitFor("Stav odeslání: POTVRZENO WIN (lokální ACK-W)")
        click("ZPĚT")
        waitFor("HISTORIE ZÁZNAMŮ")
    }

    /**
     * With no records the empty message shows and no pager does.
     */
    @Test fun emptyHistory() {
        click("HISTORIE")
        waitFor("Žádné uložené záznamy.")
        assertTrue(!shown("DALŠÍ STRANA"))
    }
}
