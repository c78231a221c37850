/*
 * Self-tests the fixed registry test batch, stopping at the first false check. It checks the
 * fixture and GS1 parsing in memory, then opens a writable bridge to the given database and sends
 * imports through RegistryWrite.merge while counting them. Each later step relies on the state
 * earlier ones left, and a read-only reopen checks what was stored.
 */
package com.lorvino.evidence

import java.util.UUID

fun main(args: Array<String>) {
    var passed = 0
    // A false condition throws IllegalStateException with the test name, so passed counts only the
    // tests that held.
    fun test(name: String, condition: Boolean) {
        check(condition) { name }
        println("PASS $name")
        passed += 1
    }
    // The bridge script comes first in the arguments and the database path second.
    val databasePath = args[1]
    val scriptPath = args[0]
    val firstImportId = UUID.randomUUID().toString()
    val secondImportId = UUID.randomUUID().toString()
    val assets = RegistryTestBatch.assets
    test("ten unique assets", assets.size == 10 && assets.map(RegistryAsset::key).toSet().size == 10)
    test("exact serial range", assets.map { it.key.serialNumber } ==
        (1..10).map { "250543-1-10/" + it.toString().padStart(2, '0') })
    test("all dates and GTIN", assets.all {
        it.key.gtin == "08594202320483" && it.productionDateIso == "2025-07-09"
    })
    test("control excluded", assets.none { it.key == RegistryTestBatch.foreignKey })
    assets.forEach { asset ->
        val parsed = Gs1Parser.parse("01085942023204831125070921" + asset.key.serialNumber)
        test("locked parser " + asset.key.serialNumber, parsed is Gs1Parser.Result.Success &&
            parsed.identity.serialNumber == asset.key.serialNumber &&
            parsed.identity.gtin == asset.key.gtin &&
            parsed.identity.productionDateIso == asset.productionDateIso)
    }
    test("control is structurally valid GS1", Gs1Parser.parse(
        "01085942023204831125070921" + RegistryTestBatch.foreignKey.serialNumber) is Gs1Parser.Result.Success)

    BatchTestBridge(scriptPath, databasePath).use { writer ->
        var importCalls = 0
        val importer = RegistryImport { batch, importId, now ->
            importCalls += 1
            RegistryWrite.merge(writer, batch, importId, now)
        }
        val reader = { RegistryRead.readAll(writer) }
        // Before any load, the database must report NotReady and the importer must not have been
        // called.
        test("fixture does not auto-write", importCalls == 0 && reader() === RegistryReadResult.NotReady)

        val first = RegistryTestBatch.load(reader, importer, firstImportId, 123)
        test("actual import merge 10", importCalls == 1 && first.inserted == 10 && first.total == 10L &&
            first.metadata?.revision == 1L)
        val persisted = reader() as RegistryReadResult.Ready<List<RegistryAsset>>
        test("exact data persisted", persisted.value == assets)
        assets.forEach { asset ->
            test("lookup " + asset.key.serialNumber,
                (RegistryRead.lookup(writer, asset.key) as? RegistryLookupResult.Found)?.asset == asset)
        }
        test("control NOT FOUND", RegistryRead.lookup(writer, RegistryTestBatch.foreignKey) is
            RegistryLookupResult.NotFound)

        // Same data with another vector: all ten rows already exist, so nothing is inserted and
        // the metadata stays at revision 1.
        val retry = RegistryTestBatch.load(reader, importer, secondImportId, 124)
        test("retry skip 10 without metadata change", retry.skipped == 10 && retry.inserted == 0 &&
            retry.metadata == first.metadata)

        val error = runCatching {
            RegistryTestBatch.load({ RegistryReadResult.Error("test") }, importer, firstImportId, 125)
        }
        // importCalls stays at 2, which shows that a failed read aborts before the importer runs.
        test("read error blocks import", error.isFailure && importCalls == 2)

        RegistryWrite.merge(writer, listOf(RegistryAsset(RegistryTestBatch.foreignKey, "2025-07-09")),
            secondImportId, 126)
        val before = reader()
        val foreign = runCatching { RegistryTestBatch.load(reader, importer, firstImportId, 127) }
        // Once a foreign asset has been merged directly, the load must refuse without importing or
        // changing what reader returns.
        test("unrelated registry rejected", foreign.isFailure && importCalls == 2 && before == reader())
    }

    BatchTestBridge(scriptPath, databasePath, "ro").use { reader ->
        val reopened = RegistryRead.readAll(reader) as RegistryReadResult.Ready<List<RegistryAsset>>
        // Ten batch assets plus the foreign one merged above.
        test("reopened data persisted", reopened.count == 11L)
    }
    // Reaching this line means every check held, so both numbers equal the test count.
    println("TOTAL $passed/$passed")
}
