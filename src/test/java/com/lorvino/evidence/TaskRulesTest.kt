/*
 * Robolectric tests for the task rules, run without any screen. Each test uses a fresh SyncFixture
 * for its context. refused() runs an action and compares the message of whatever the action threw
 * with the expected user-facing text, so every refusal is pinned to its exact wording. The
 * execution-store test delivers plans through TaskStore.importPlan and then walks a run through
 * start, capture and finish, including a plan that the server cancels while its run is open.
 */
package com.lorvino.evidence

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the task screens rest on: the plan JSON contract, TaskFixPolicy and the execution
// store's own checks.
@RunWith(RobolectricTestRunner::class)
class TaskRulesTest {
    private val fixture = SyncFixture()
    private val context = fixture.context

    @After fun close() = fixture.close()

    /**
     * If the action returns normally, the exception message is null and the assertion fails.
     */
    private fun refused(message: String, action: () -> Any?) = assertEquals(message, runCatching(action).exceptionOrNull()?.message)

    @Test fun planJsonIsReadOnlyUnderItsStrictContract() {
        // A leading byte order mark is accepted, and serials given as 3, 1 come back in the order
        // of assets 1 and 3.
        val plan = TaskJson.read(("\uFEFF" + fixture.plan(serials = listOf(3, 1))).byteInputStream())
        assertEquals(listOf(1, 3).map { RegistryTestBatch.assets[it - 1].key }, plan.items)
        val good = fixture.plan()
        // Every variant must be refused: an unknown field, a missing note, a duplicate key,
        // version 2, version as a string, revision as a decimal, a lowercase kind, a cancel reason
        // on an approved plan, a cancelled plan with no reason, an uppercase UUID, an impossible
        // date, an extra note in the object that closes an array, duplicate serials, no items, and
        // text after the object.
        listOf(
            good.replace("\"note\":\"\"", "\"note\":\"\",\"extra\":1"),
            good.replace("\"note\":\"\",", ""),
            good.replace("\"note\":\"\"", "\"note\":\"\",\"note\":\"\""),
            good.replace("\"version\":1", "\"version\":2"),
            good.replace("\"version\":1", "\"version\":\"1\""),
            good.replace("\"revision\":1", "\"revision\":1.0"),
            good.replace("INVENTURA", "inventura"),
            good.replace("\"cancel_reason\":null", "\"cancel_reason\":\"storno\""),
            good.replace("APPROVED", "CANCELLED"),
            good.replace("6f1c", "6F1C"),
            good.replace("2025-07-10", "2025-02-30"),
            good.replace("}]", ",\"note\":\"\"}]"),
            fixture.plan(serials = listOf(1, 1)),
            fixture.plan(serials = emptyList()),
            "$good{}",
        ).forEach { text -> assertTrue(text, runCatching { TaskJson.read(text.byteInputStream()) }.isFailure) }
        // Raw bytes instead of text: reading this input must fail too.
        assertTrue(runCatching { TaskJson.read(byteArrayOf(0x7B, 0xC3.toByte(), 0x28, 0x7D).inputStream()) }.isFailure)
    }

    @Test fun fixPolicyAsksForAReasonOnlyWhereWorkIsMissing() {
        assertTrue(TaskFixPolicy.canFinish(false, false, false, "", "", false))
        assertTrue(TaskFixPolicy.canFinish(false, true, true, "", "", false))
        // A string of spaces does not count as text. With the same flags, the next case's real
        // text lets the run finish.
        assertFalse(TaskFixPolicy.canFinish(true, true, false, " ", "", true))
        assertTrue(TaskFixPolicy.canFinish(true, true, false, "2 v opravně", "", false))
        // The second text alone is not enough while the last flag is false. It takes that flag and
        // a non-blank text together.
        assertFalse(TaskFixPolicy.canFinish(false, true, false, "", "chybí díl", false))
        assertFalse(TaskFixPolicy.canFinish(false, true, false, "", " ", true))
        assertTrue(TaskFixPolicy.canFinish(false, true, false, "", "chybí díl", true))
        // The reason is trimmed and added on its own line under the DŮVOD NEDOKONČENÍ label, after
        // the closing note.
        assertEquals("hotovo\nDŮVOD NEDOKONČENÍ: chybí díl", TaskFixPolicy.closingNote("hotovo", false, true, false, " chybí díl "))
        // With these flags closingNote throws even though a reason text is given.
        refused("Uveď důvod nedokončených nebo neověřených položek.") { TaskFixPolicy.closingNote(" ", true, true, false, "x") }
    }

    @Test fun executionStoreChecksEveryStepOfARun() {
        val operator = fixture.activate()
        val store = TaskExecutionStore(context)
        val other = "6f1c1c0e-8a8f-4e4b-9b1a-0d2b5c7e9a12"
        fun deliver(json: String) = TaskStore(context).importPlan(TaskJson.parse(json), operator)
        // A GS1 scan with a leading GS character. Bed n gets serial 250543-1-10/0n and a timestamp
        // n ms after the base.
        fun scan(n: Int) = InventoryCapture("\u001D01${RegistryTestBatch.GTIN}1125070921250543-1-10/0$n", null, 1_700_000_000_000 + n, "Europe/Prague")
        val none = EvidenceLocation.Unavailable(LocationStatus.CANCELLED)
        // Two plans for one operator: a BTK plan with beds 1 and 2, and a SERVIS plan with bed 3.
        deliver(fixture.plan(kind = "BTK", serials = listOf(1, 2)))
        deliver(fixture.plan(id = other, kind = "SERVIS", serials = listOf(3)))

        refused("Úkol není zahájen.") { store.capture(SyncFixture.PLAN, operator, scan(1), "ok", none, "PASS") }
        store.start(SyncFixture.PLAN, operator)
        // Only one run may be open at a time, even for a plan of another kind.
        refused("Nejdříve dokonči jiný rozpracovaný úkol.") { store.start(other, operator) }
        // Bed 3 belongs to the other plan, so this plan refuses it.
        refused("Lůžko není v tomto pracovním plánu.") { store.capture(SyncFixture.PLAN, operator, scan(3), "ok", none, "PASS") }
        refused("Zapiš skutečný výsledek práce.") { store.capture(SyncFixture.PLAN, operator, scan(1), " ", none, "PASS") }
        // REPAIRED is not an accepted result in this BTK run, while FAIL and PASS are.
        refused("Vyber skutečný výsledek.") { store.capture(SyncFixture.PLAN, operator, scan(1), "ok", none, "REPAIRED") }
        // A FAIL result is saved as an E06 event and shown as NEVYHOVĚLO.
        assertEquals("E06 ULOŽENO – 250543-1-10/01 | NEVYHOVĚLO", store.capture(SyncFixture.PLAN, operator, scan(1), "ok", none, "FAIL").message)
        // A second scan of a bed that is already recorded saves nothing, whatever result it
        // carries.
        assertEquals("JIŽ EVIDOVÁNO – 250543-1-10/01", store.capture(SyncFixture.PLAN, operator, scan(1), "ok", none, "PASS").message)
        // Closing as cancelled is refused while the plan is still approved.
        refused("Plán nebyl zrušen.") { store.finish(SyncFixture.PLAN, operator, "", cancelled = true) }
        refused("Neúplný úkol: potvrď a uveď důvod nedokončení.") { store.finish(SyncFixture.PLAN, operator, "") }
        // Bed 2 was never scanned, so finish needs an incomplete reason. Given one, the run ends
        // FINISHED.
        assertEquals(RunState.FINISHED, store.finish(SyncFixture.PLAN, operator, "", incompleteReason = "mimo provoz").run?.status)

        // A plan the server cancels mid-run takes no more scans and closes as cancelled.
        store.start(other, operator)
        // Revision 2 of the running plan arrives cancelled with a reason and replaces the copy the
        // store holds.
        deliver(fixture.plan(id = other, revision = 2, kind = "SERVIS", serials = listOf(3))
            .replace("APPROVED", "CANCELLED").replace("\"cancel_reason\":null", "\"cancel_reason\":\"storno\""))
        refused("Plán byl zrušen.") { store.capture(other, operator, scan(3), "ok", none, "REPAIRED") }
        assertEquals(RunState.CANCELLED, store.finish(other, operator, "", cancelled = true).run?.status)
        // states keeps the final state of both runs, keyed by plan id.
        assertEquals(mapOf(SyncFixture.PLAN to RunState.FINISHED, other to RunState.CANCELLED), store.states(operator))
    }
}
