/*
 * Runs an end-to-end check of the registry against a database file, taking the script path and
 * database path from the arguments. A writable bridge session imports rows, merges the test batch,
 * repeats it and rejects a duplicate batch. It then injects a failing trigger to show that an
 * aborted import rolls back. A second session opened with "ro" reloads the file, parses and looks
 * up every row, and checks that writes are denied, the database is intact and the schema version
 * is right. The file's SHA-256 is taken before and after that session and must match.
 */
package com.lorvino.evidence

import java.io.File
import java.security.MessageDigest
import java.util.UUID

fun main(args: Array<String>) {
    val scriptPath = args[0]
    val databasePath = args[1]
    val assets = RegistryTestBatch.assets
    var tests = 0
    // check throws with the test name as its message, so the first failing test stops main before
    // it is counted.
    fun test(name: String, passed: Boolean) {
        check(passed) { name }
        println("PASS $name")
        tests++
    }
    // Hashes the whole database file so the read-only session can be shown to leave its bytes
    // unchanged.
    fun fileSha(): List<Byte> = MessageDigest.getInstance("SHA-256").digest(File(databasePath).readBytes()).toList()
    IntegrationBridge(scriptPath, databasePath).use { bridge ->
        fun read() = RegistryRead.readAll(bridge)
        // The importer writes through the same bridge that read() queries, so every import is
        // visible to the next read.
        val importer = RegistryImport { rows, source, time -> RegistryWrite.merge(bridge, rows, source, time) }
        test("fresh registry NOT READY", RegistryRead.status(bridge) == RegistryReadResult.NotReady)
        test("single real-bed identity accepted without CSV", importer.importApproved(listOf(assets[6]), UUID.randomUUID().toString(), 100).inserted == 1 &&
            RegistryRead.lookup(bridge, assets[6].key) is RegistryLookupResult.Found)
        val first = RegistryTestBatch.load(::read, importer, UUID.randomUUID().toString(), 200)
        // Asset 6 was imported alone above, so the ten-row batch inserts 9 and skips it, and the
        // two imports give revision 2.
        test("batch merges 9 + skips 1", first.inserted == 9 && first.skipped == 1 && first.total == 10L && first.metadata?.revision == 2L)
        test("all ten rows exact", (RegistryRead.readAll(bridge) as RegistryReadResult.Ready).value == assets)
        // A new source id and time still leave the metadata equal to first's, so unchanged rows
        // must not bump the revision.
        test("repeat batch is no-op including metadata", RegistryTestBatch.load(::read, importer, UUID.randomUUID().toString(), 300).let { it.inserted == 0 && it.updated == 0 && it.skipped == 10 && it.metadata == first.metadata })
        test("duplicate batch rejected", runCatching { importer.importApproved(listOf(assets[0], assets[0]), UUID.randomUUID().toString(), 400) }.isFailure)
        // Aborts the insert of the FAIL row so the import has to roll back after its update
        bridge.execute("CREATE TRIGGER fail_insert BEFORE INSERT ON master_registry WHEN NEW.serial_number='FAIL' BEGIN SELECT RAISE(ABORT,'injected failure'); END", emptyList())
        val rollbackRows = listOf(assets[0].copy(productName = "test"), RegistryAsset(RegistryKey(RegistryTestBatch.GTIN, "FAIL"), RegistryTestBatch.DATE))
        // The first row changes assets[0]'s productName before the FAIL insert aborts, so the read
        // that follows must show the original value.
        test("injected failure after update", runCatching { importer.importApproved(rollbackRows, UUID.randomUUID().toString(), 500) }.isFailure)
        test("rollback restores every row and metadata", read() == RegistryReadResult.Ready(assets, 10, first.metadata!!))
        bridge.execute("DROP TRIGGER fail_insert", emptyList())
    }
    val beforeReadonly = fileSha()
    IntegrationBridge(scriptPath, databasePath, "ro").use { bridge ->
        val reopened = (RegistryRead.readAll(bridge) as RegistryReadResult.Ready).value
        test("reopen exact ten rows", reopened == assets)
        // The row numbers are 1-based and shuffled, and row - 1 turns each one into an index into
        // assets.
        listOf(7, 2, 10, 1, 8, 4, 3, 9, 5, 6).forEach { row ->
            val asset = assets[row - 1]
            // Embeds the asset's GTIN and serial number, and the lookup uses the parsed identity,
            // so parser and registry must agree on both.
            val parsed = Gs1Parser.parse("01${asset.key.gtin}1125070921${asset.key.serialNumber}")
            test("parse and lookup /${row.toString().padStart(2,'0')}", parsed is Gs1Parser.Result.Success && (RegistryRead.lookup(bridge, RegistryKey(parsed.identity.gtin, parsed.identity.serialNumber)) as? RegistryLookupResult.Found)?.asset == asset)
        }
        test("control /11 NOT FOUND", RegistryRead.lookup(bridge, RegistryTestBatch.foreignKey) is RegistryLookupResult.NotFound)
        test("read-only write denied", runCatching { bridge.execute("DELETE FROM master_registry", emptyList()) }.isFailure)
        test("SQLite integrity", bridge.query("PRAGMA integrity_check", emptyList()) == listOf(listOf("ok")))
        test("schema version 4", bridge.query("PRAGMA user_version", emptyList()) == listOf(listOf(4L)))
    }
    test("read-only SHA256 identical", beforeReadonly == fileSha())
    // Reached only when every check passed, so both counts are always equal.
    println("TOTAL $tests/$tests")
}
