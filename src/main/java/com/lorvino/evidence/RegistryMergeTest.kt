/*
 * Runs an ordered end-to-end check of RegistryWrite.merge against the SQLite database opened
 * through SqliteBridge with the script and database path given as arguments. Each step relies on the registry
 * state left by the steps before it: an empty start, a first insert, then skip, update and retry
 * batches. Temporary triggers and direct metadata edits then force failures, and each one must
 * leave the assets and metadata unchanged. A second connection at the end confirms that the final
 * state persisted and that evidence_records was never touched.
 */
package com.lorvino.evidence

import java.util.UUID

fun main(args: Array<String>) {
    var passed = 0
    // check throws with the test name on a false result, so the run stops at the first failing
    // step and passed counts only successes.
    fun test(name: String, ok: Boolean) { check(ok) { name }; println("PASS $name"); passed++ }
    // Passes when the block throws anything at all, whether from validation in the model
    // constructors or from merge itself.
    fun rejected(name: String, block: () -> Unit) = test(name, runCatching(block).isFailure)
    // Array destructuring throws if fewer than two arguments are given; any extra arguments are
    // ignored.
    val (scriptPath, databasePath) = args
    val first = asset("08594202320483", "250543-1-10/07", "0001", "Lůžko; \"A\"\nřádek")
    val skip = asset("08594202320483", "250543-1-10/08")
    val casePair = asset("08594202320483", "AB")
    val caseVariant = asset("08594202320483", "ab")
    // The key is built from keyGtin, so this row repeats first's serial number under a different
    // GTIN and must be stored as a separate entry.
    val otherGtin = asset("08594202320483", first.key.serialNumber, keyGtin = "00000000000000")
    // merge picks ids[index] and a time of now + index, so index 2 gives ids[2] and 123_458, the
    // values expected in the mixed metadata.
    val ids = List(8) { UUID.randomUUID().toString() }
    var expectedRows: List<List<Any?>> = emptyList()
    var expectedMeta: List<List<Any?>> = emptyList()
    var beforeEvidence: List<List<Any?>> = emptyList()
    SqliteBridge(scriptPath, databasePath).use { bridge ->
        beforeEvidence = bridge.query("SELECT record_id,gtin,serial_number,event_type,event_note FROM evidence_records ORDER BY record_id")
        test("initial registry empty", rows(bridge).isEmpty() && metadataRows(bridge).isEmpty())
        rejected("empty batch rejected") { merge(bridge, ids, 123_456, emptyList()) }
        rejected("duplicate input rejected") { merge(bridge, ids, 123_456, listOf(first, first.copy(assetId = "different"))) }
        rejected("invalid UUID rejected") { RegistryWrite.merge(bridge, listOf(first), "bad", 123_456) }
        rejected("invalid time rejected") { RegistryWrite.merge(bridge, listOf(first), ids[0], 0) }
        rejected("invalid model GTIN rejected") { asset("08594202320483", "x", keyGtin = "08594202320484") }
        rejected("invalid model date rejected") { asset("08594202320483", "x", productionDateIso = "2025-02-30") }
        test("rejections no writes", rows(bridge).isEmpty() && metadataRows(bridge).isEmpty())
        // Five distinct keys: "AB" and "ab" differ only by case, and otherGtin shares a serial
        // with first, so all five must be inserted.
        val inserted = merge(bridge, ids, 123_456, listOf(first, skip, casePair, caseVariant, otherGtin))
        test("first insert counts", inserted.inserted == 5 && inserted.updated == 0 && inserted.skipped == 0 && inserted.retained == 0L && inserted.total == 5L)
        test("first metadata", inserted.metadata == RegistryMetadata(1, ids[0], 123_456))
        test("case sensitive and composite identity", rows(bridge).size == 5)
        test("text preserved incl leading zero and multiline", bridge.query("SELECT gtin, serial_number, production_date, asset_id, product_name FROM master_registry WHERE gtin = ? AND serial_number = ?", listOf("08594202320483", first.key.serialNumber)).single() == listOf("08594202320483", first.key.serialNumber, first.productionDateIso, first.assetId, first.productName))
        test("null optional fields preserved", bridge.query("SELECT gtin, serial_number, production_date, asset_id, product_name FROM master_registry WHERE gtin = ? AND serial_number = ?", listOf("08594202320483", skip.key.serialNumber)).single().takeLast(2) == listOf(null, null))
        val metaBefore = metadataRows(bridge)
        // Index 1 is passed, yet metadata must keep revision 1 and ids[0], because an all-skip
        // batch writes nothing.
        val idempotent = merge(bridge, ids, 123_456, listOf(first, casePair), 1)
        // retained counts the stored rows absent from the batch: 5 rows minus the 2 sent gives 3.
        test("skip only counts", idempotent.skipped == 2 && idempotent.inserted == 0 && idempotent.updated == 0 && idempotent.retained == 3L && idempotent.total == 5L)
        test("skip metadata unchanged", metadataRows(bridge) == metaBefore && idempotent.metadata == inserted.metadata)
        val updated = first.copy(productionDateIso = "2025-07-10", assetId = null, productName = "Nový název")
        val added = asset("08594202320483", "NEW", assetId = "0002")
        // updated changes first, skip matches its stored row, added is new; casePair, caseVariant
        // and otherGtin are omitted, giving 1 inserted, 1 updated, 1 skipped, 3 retained and 6 in
        // total.
        val mixed = merge(bridge, ids, 123_456, listOf(updated, skip, added), 2)
        test("mixed insert/update/skip/keep", mixed.inserted == 1 && mixed.updated == 1 && mixed.skipped == 1 && mixed.retained == 3L && mixed.total == 6L)
        test("mixed revision increments once", mixed.metadata == RegistryMetadata(2, ids[2], 123_458))
        test("update exact including explicit null", bridge.query("SELECT gtin, serial_number, production_date, asset_id, product_name FROM master_registry WHERE gtin = ? AND serial_number = ?", listOf("08594202320483", first.key.serialNumber)).single() == listOf("08594202320483", first.key.serialNumber, "2025-07-10", null, "Nový název"))
        test("omitted entries kept", listOf(casePair, caseVariant, otherGtin).all { entry -> bridge.query("SELECT gtin, serial_number, production_date, asset_id, product_name FROM master_registry WHERE gtin = ? AND serial_number = ?", listOf(entry.key.gtin, entry.key.serialNumber)).size == 1 })
        // Sending the same batch again with the same import id must skip all three entries and
        // leave the metadata at revision 2.
        val repeated = merge(bridge, ids, 123_456, listOf(updated, skip, added), 2)
        test("retry identical no change", repeated.skipped == 3 && repeated.metadata == mixed.metadata)
        expectedRows = rows(bridge); expectedMeta = metadataRows(bridge)
        // Triggers force failures inside the merge transaction to verify rollback.
        exec(bridge, "CREATE TRIGGER fail_asset BEFORE INSERT ON master_registry WHEN NEW.serial_number='FAIL' BEGIN SELECT RAISE(ABORT,'forced asset failure'); END")
        // The update to first and the insert of "OK" come before the aborting row, so both must be
        // undone when the transaction rolls back.
        rejected("forced second asset failure") { merge(bridge, ids, 123_456, listOf(updated.copy(productName = "rollback"), asset("08594202320483", "OK"), asset("08594202320483", "FAIL")), 3) }
        test("rollback assets and metadata", rows(bridge) == expectedRows && metadataRows(bridge) == expectedMeta)
        exec(bridge, "DROP TRIGGER fail_asset")
        exec(bridge, "CREATE TRIGGER fail_meta BEFORE UPDATE ON registry_metadata BEGIN SELECT RAISE(ABORT,'forced metadata failure'); END")
        rejected("forced metadata failure") { merge(bridge, ids, 123_456, listOf(asset("08594202320483", "NEW2"), updated.copy(productName = "rollback")), 3) }
        test("rollback on metadata failure", rows(bridge) == expectedRows && metadataRows(bridge) == expectedMeta)
        exec(bridge, "DROP TRIGGER fail_meta")
        // The row is stored but then altered after insert, so the value merge reads back no longer
        // matches the input and merge is expected to fail.
        exec(bridge, "CREATE TRIGGER corrupt_asset AFTER INSERT ON master_registry WHEN NEW.serial_number='CORRUPT' BEGIN UPDATE master_registry SET product_name='bad' WHERE gtin=NEW.gtin AND serial_number=NEW.serial_number; END")
        rejected("readback mismatch rejected") { merge(bridge, ids, 123_456, listOf(asset("08594202320483", "CORRUPT")), 4) }
        test("rollback on verification failure", rows(bridge) == expectedRows && metadataRows(bridge) == expectedMeta)
        exec(bridge, "DROP TRIGGER corrupt_asset")
        // At Long.MAX_VALUE the revision cannot be incremented, so merge must reject the batch
        // while leaving the stored revision untouched.
        exec(bridge, "UPDATE registry_metadata SET revision=9223372036854775807")
        rejected("revision overflow rejected") { merge(bridge, ids, 123_456, listOf(asset("08594202320483", "OVERFLOW")), 4) }
        test("overflow rollback", rows(bridge) == expectedRows && metadataRows(bridge).single()[1] == Long.MAX_VALUE)
        // Deleting the metadata row while assets remain gives a registry with rows but no
        // metadata, which merge must refuse to modify.
        exec(bridge, "UPDATE registry_metadata SET revision=2"); exec(bridge, "DELETE FROM registry_metadata")
        rejected("inconsistent metadata fails closed") { merge(bridge, ids, 123_456, listOf(asset("08594202320483", "NO_META")), 4) }
        test("inconsistent registry not modified", rows(bridge) == expectedRows && metadataRows(bridge).isEmpty())
        // Restores the saved metadata row so that the checks after reopening compare against the
        // expected state.
        bridge.execute("INSERT INTO registry_metadata VALUES (?,?,?,?)", expectedMeta.single())
        test("evidence history untouched", bridge.query("SELECT record_id,gtin,serial_number,event_type,event_note FROM evidence_records ORDER BY record_id") == beforeEvidence)
        test("integrity check", bridge.query("PRAGMA integrity_check") == listOf(listOf("ok")))
        test("schema version unchanged", bridge.query("PRAGMA user_version") == listOf(listOf(4L)))
    }

    // A fresh connection shows that the committed state survived closing the first bridge.
    SqliteBridge(scriptPath, databasePath).use { bridge ->
        test("reopen persisted assets", bridge.query("SELECT * FROM master_registry ORDER BY gtin,serial_number") == expectedRows)
        test("reopen persisted metadata", bridge.query("SELECT * FROM registry_metadata") == expectedMeta)
        test("reopen preserved evidence", bridge.query("SELECT record_id,gtin,serial_number,event_type,event_note FROM evidence_records ORDER BY record_id") == beforeEvidence)
    }
    // Reaching this line means every check passed, because any failure has already thrown.
    println("TOTAL $passed/$passed")
}
/**
 * keyGtin defaults to gtin and only the key uses it; the gtin parameter has no other effect.
 */
private fun asset(gtin: String, serial: String, assetId: String? = null, productName: String? = null, productionDateIso: String = "2025-07-09", keyGtin: String = gtin) = RegistryAsset(RegistryKey(keyGtin, serial), productionDateIso, assetId, productName)
private fun rows(bridge: SqliteBridge) = bridge.query("SELECT * FROM master_registry ORDER BY gtin,serial_number")
private fun metadataRows(bridge: SqliteBridge) = bridge.query("SELECT * FROM registry_metadata")
private fun exec(bridge: SqliteBridge, sql: String) = bridge.execute(sql, emptyList())
private fun merge(bridge: SqliteBridge, ids: List<String>, now: Long, assets: List<RegistryAsset>, index: Int = 0) =
    RegistryWrite.merge(bridge, assets, ids[index], now + index)
