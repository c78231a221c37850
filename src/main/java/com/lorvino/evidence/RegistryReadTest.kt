/*
 * Runs an end-to-end check of registry importing and reading against a real SQLite file, using the
 * bridge script named by the first argument and the database path given as the second. The
 * database must start with an empty registry and no metadata. Each phase opens a new connection,
 * either read-only with a byte hash taken before and after, or writable, so each phase sees what
 * earlier phases committed. Imports go through RegistryImport, whose callback merges via
 * RegistryWrite, and RegistryRead verifies the results. The first failed check throws and stops
 * the run.
 */
package com.lorvino.evidence

import java.io.File
import java.security.MessageDigest
import java.util.UUID

fun main(args: Array<String>) {
    val scriptPath = args[0]
    val databasePath = args[1]
    val databaseFile = File(databasePath)
    var checks = 0
    // This local function shadows the library check, so the library one is called by its qualified
    // name; a false condition throws IllegalStateException with the label before the PASS line or
    // the counter update.
    fun check(label: String, condition: Boolean) {
        kotlin.check(condition) { label }
        println("PASS $label")
        checks += 1
    }
    // Passes when the body throws anything at all, since runCatching catches every Throwable; the
    // kind of failure is not examined.
    fun rejected(label: String, body: () -> Unit) = check(label, runCatching(body).isFailure)
    // Runs the checks on a read-only connection and confirms the database file bytes were not modified.
    fun readOnly(body: (ReadTestBridge) -> Unit) {
        // The hash is taken before the connection opens and compared only after use has closed it,
        // so a write made during the session or on close would show.
        val before = sha256Bytes(databaseFile)
        ReadTestBridge(scriptPath, databasePath, "ro").use { connection ->
            body(connection)
        }
        check("read-only database bytes unchanged", before == sha256Bytes(databaseFile))
    }
    val gtin = "08594202320483"
    val singleAsset = registryAsset(gtin, "250543-1-10/07")
    val upperAsset = registryAsset(gtin, "AB")
    val lowerAsset = registryAsset(gtin, "ab")
    // The third argument becomes the key's GTIN, so this row shares singleAsset's serial under a
    // different GTIN.
    val otherGtin = registryAsset(gtin, singleAsset.key.serialNumber, "00000000000000")
    val unknownAsset = registryAsset(gtin, "UNKNOWN")
    val importId = UUID.randomUUID().toString()
    val mergeId = UUID.randomUUID().toString()

    // On the empty database every read reports NotReady, compared by identity because it is a
    // single object.
    readOnly { connection ->
        check("empty status NOT READY", RegistryRead.status(connection) === RegistryReadResult.NotReady)
        check("empty lookup NOT READY", RegistryRead.lookup(connection, singleAsset.key) === RegistryLookupResult.NotReady)
        check("empty read all NOT READY", RegistryRead.readAll(connection) === RegistryReadResult.NotReady)
        // Any write on the read-only connection must fail, and the hash check after this block
        // confirms the file is unchanged.
        rejected("SQLite read-only write denied") {
            connection.execute("DELETE FROM master_registry", emptyList())
        }
    }

    // Counts merge callbacks to prove that importApproved validates its input before it writes
    // anything.
    var mergeCalls = 0
    ReadTestBridge(scriptPath, databasePath).use { connection ->
        val importer = RegistryImport { assets, id, timestamp ->
            mergeCalls += 1
            RegistryWrite.merge(connection, assets, id, timestamp)
        }
        check("import construction does not write",
            mergeCalls == 0 && RegistryRead.status(connection) === RegistryReadResult.NotReady)
        rejected("empty import rejected before merge") { importer.importApproved(emptyList(), importId, 123_456L) }
        rejected("duplicate import rejected before merge") {
            // The same key appears twice with only assetId changed, so duplicates are judged by
            // key, not by the whole record.
            importer.importApproved(listOf(singleAsset, singleAsset.copy(assetId = "x")), importId, 123_456L)
        }
        rejected("invalid import ID rejected before merge") { importer.importApproved(listOf(singleAsset), "bad", 123_456L) }
        rejected("invalid time rejected before merge") { importer.importApproved(listOf(singleAsset), importId, 0L) }
        check("rejections never called merge", mergeCalls == 0)
        val receipt = importer.importApproved(listOf(singleAsset), importId, 123_456L)
        check("single approved bed merged", mergeCalls == 1 && receipt.inserted == 1 && receipt.total == 1L)
    }

    readOnly { connection ->
        val metadata = RegistryMetadata(1L, importId, 123_456)
        // Status carries no payload, only the row count and metadata; one imported row is enough
        // for READY.
        check("one bed READY without CSV", RegistryRead.status(connection) == RegistryReadResult.Ready(Unit, 1L, metadata))
        check("single bed FOUND with exact fields",
            RegistryRead.lookup(connection, singleAsset.key) == RegistryLookupResult.Found(singleAsset, metadata))
        check("unknown key NOT FOUND",
            RegistryRead.lookup(connection, unknownAsset.key) == RegistryLookupResult.NotFound(metadata))
        // Lookup matches on GTIN and serial together, so the same serial under another GTIN is
        // absent.
        check("same SN different GTIN NOT FOUND",
            RegistryRead.lookup(connection, otherGtin.key) == RegistryLookupResult.NotFound(metadata))
        check("single bed all", RegistryRead.readAll(connection) == RegistryReadResult.Ready(listOf(singleAsset), 1L, metadata))
    }

    ReadTestBridge(scriptPath, databasePath).use { connection ->
        val importer = RegistryImport { assets, id, timestamp ->
            RegistryWrite.merge(connection, assets, id, timestamp)
        }
        // Three new keys join the existing row for a total of 4. The untouched original counts as
        // retained, and the revision moves from 1 to 2.
        val second = importer.importApproved(listOf(upperAsset, lowerAsset, otherGtin), mergeId, 123_457L)
        check("prepared import MERGE retains original",
            second.total == 4L && second.retained == 1L && second.metadata?.revision == 2L)
        // Resending the first import's ID and payload counts as skipped and leaves the revision 2
        // metadata as it was.
        val replay = importer.importApproved(listOf(singleAsset), importId, 123_456L)
        check("prepared import SKIP keeps metadata", replay.skipped == 1 && replay.metadata == second.metadata)
        // The trigger aborts any insert whose serial is FAIL, so a batch holding both NEW and FAIL
        // fails partway.
        connection.execute(
            "CREATE TRIGGER fail_import BEFORE INSERT ON master_registry WHEN NEW.serial_number='FAIL' BEGIN SELECT RAISE(ABORT,'test failure'); END",
            emptyList()
        )
        rejected("prepared import propagates rollback") {
            importer.importApproved(listOf(registryAsset(gtin, "NEW"), registryAsset(gtin, "FAIL")), importId, 123_456L)
        }
        // NEW must be absent, with the count still 4 and the metadata still at revision 2, showing
        // that nothing from the failed batch was committed.
        check("failed batch rollback",
            RegistryRead.lookup(connection, registryAsset(gtin, "NEW").key) is RegistryLookupResult.NotFound &&
                RegistryRead.status(connection) == RegistryReadResult.Ready(Unit, 4L, RegistryMetadata(2L, mergeId, 123_457L)))
        // Dropped so the trigger plays no part in later writes.
        connection.execute("DROP TRIGGER fail_import", emptyList())
    }

    readOnly { connection ->
        val metadata = RegistryMetadata(2L, mergeId, 123_457L)
        // Serials compare exactly, so AB and ab are separate rows and Ab matches neither.
        check("exact case upper", RegistryRead.lookup(connection, upperAsset.key) == RegistryLookupResult.Found(upperAsset, metadata))
        check("exact case lower", RegistryRead.lookup(connection, lowerAsset.key) == RegistryLookupResult.Found(lowerAsset, metadata))
        check("mixed case unknown", RegistryRead.lookup(connection, registryAsset(gtin, "Ab").key) == RegistryLookupResult.NotFound(metadata))
        check("same SN different GTIN found", RegistryRead.lookup(connection, otherGtin.key) == RegistryLookupResult.Found(otherGtin, metadata))
        // A serial with a quote and a comment marker must be looked up as plain text and return
        // NotFound, not an error or a match.
        check("parameterized special serial",
            RegistryRead.lookup(connection, registryAsset(gtin, "X'OR1=1--").key) == RegistryLookupResult.NotFound(metadata))
        check("count metadata", RegistryRead.status(connection) == RegistryReadResult.Ready(Unit, 4L, metadata))
        // The expected order puts the other GTIN's row first, then the digit-led serial, then AB,
        // then ab, as binary comparison orders them.
        check("all rows ordered and exact",
            RegistryRead.readAll(connection) ==
                RegistryReadResult.Ready(listOf(otherGtin, singleAsset, upperAsset, lowerAsset), 4L, metadata))
    }

    // This writable phase damages the database one fault at a time and restores each one, to show
    // that every inconsistency is reported as Error.
    ReadTestBridge(scriptPath, databasePath).use { connection ->
        connection.execute("DELETE FROM registry_metadata", emptyList())
        // Rows that have no metadata row count as an error state, not as NotReady.
        check("missing metadata status ERROR", RegistryRead.status(connection) is RegistryReadResult.Error)
        check("missing metadata lookup ERROR", RegistryRead.lookup(connection, singleAsset.key) is RegistryLookupResult.Error)
        check("missing metadata all ERROR", RegistryRead.readAll(connection) is RegistryReadResult.Error)
        connection.execute("INSERT INTO registry_metadata VALUES(1,?,?,?)", listOf(2L, mergeId, 123_457L))
        // A 36-character value has a UUID's length but not its form, so even a lookup for an
        // absent key must fail on the metadata.
        connection.execute("UPDATE registry_metadata SET last_import_id=?", listOf("x".repeat(36)))
        check("malformed metadata ERROR", RegistryRead.lookup(connection, unknownAsset.key) is RegistryLookupResult.Error)
        connection.execute("UPDATE registry_metadata SET last_import_id=?", listOf(mergeId))
        // 2025-02-30 passes the table's GLOB and length checks but is not a real date, so only the
        // reader can catch it; binary collation limits the update to the uppercase row.
        connection.execute("UPDATE master_registry SET production_date='2025-02-30' WHERE serial_number='AB'", emptyList())
        check("corrupt matched asset ERROR", RegistryRead.lookup(connection, upperAsset.key) is RegistryLookupResult.Error)
        check("corrupt asset full read ERROR", RegistryRead.readAll(connection) is RegistryReadResult.Error)
        connection.execute("UPDATE master_registry SET production_date='2025-07-09' WHERE serial_number='AB'", emptyList())
        connection.execute("DELETE FROM master_registry", emptyList())
        // A metadata row left over with an empty table must read as Error.
        check("orphan metadata ERROR", RegistryRead.status(connection) is RegistryReadResult.Error)
        connection.execute("DELETE FROM registry_metadata", emptyList())
        // With the table gone, queries fail; every read must report Error, and lookup must not
        // turn the failure into NotFound.
        connection.execute("DROP TABLE master_registry", emptyList())
        check("SQL failure status ERROR", RegistryRead.status(connection) is RegistryReadResult.Error)
        check("SQL failure lookup ERROR not NOT FOUND", RegistryRead.lookup(connection, singleAsset.key) is RegistryLookupResult.Error)
        check("SQL failure all ERROR", RegistryRead.readAll(connection) is RegistryReadResult.Error)
        // Recreates the constrained table, so the file ends empty, with no metadata, as it began.
        connection.execute("""
        CREATE TABLE master_registry (
            gtin TEXT NOT NULL COLLATE BINARY CHECK (length(gtin) = 14 AND gtin NOT GLOB '*[^0-9]*' AND instr(gtin, char(0)) = 0),
            serial_number TEXT NOT NULL COLLATE BINARY CHECK (length(serial_number) BETWEEN 1 AND 20 AND instr(serial_number, char(0)) = 0),
            production_date TEXT NOT NULL CHECK (production_date GLOB '20[0-9][0-9]-[0-9][0-9]-[0-9][0-9]' AND length(production_date) = 10 AND instr(production_date, char(0)) = 0),
            asset_id TEXT CHECK (asset_id IS NULL OR typeof(asset_id) = 'text'),
            product_name TEXT CHECK (product_name IS NULL OR typeof(product_name) = 'text'),
            PRIMARY KEY (gtin, serial_number)
        )
    """, emptyList())
        check("restored empty registry NOT READY", RegistryRead.status(connection) === RegistryReadResult.NotReady)
        check("integrity", connection.query("PRAGMA integrity_check", emptyList()) == listOf(listOf("ok")))
        // Dropping and recreating a table does not change user_version in SQLite, so it must still
        // read 4.
        check("schema version unchanged", connection.query("PRAGMA user_version", emptyList()) == listOf(listOf(4L)))
    }

    // This line runs only when every check passed, so both numbers are the same count.
    println("TOTAL $checks/$checks")
}

/**
 * The key parameter, which defaults to gtin, is the GTIN placed in the key. The name's semicolon,
 * quotes, newline and accented letters test exact round-tripping of text fields.
 */
private fun registryAsset(gtin: String, serial: String, key: String = gtin) = RegistryAsset(
    RegistryKey(key, serial),
    "2025-07-09",
    "0001",
    "Lůžko; \"A\"\nřádek"
)

/**
 * toList makes a List<Byte>, so == compares contents; two ByteArrays would compare by reference.
 */
private fun sha256Bytes(file: File) =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).toList()
