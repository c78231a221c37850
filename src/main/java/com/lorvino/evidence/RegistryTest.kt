/*
 * Self-checking run for the registry value types and the migration plan, which then writes the
 * migration statements out as files. The test and rejects helpers stop the whole run at the first
 * failed expectation, so every PASS line printed means that check held. Keys, assets and metadata
 * are checked first for the inputs their constructors must accept or reject. DatabaseUpgradePlan
 * output is then compared exactly against expected SQL for each supported starting version.
 * Finally, the directory given as the first argument receives one file per starting version.
 */
package com.lorvino.evidence

import java.io.File
import java.util.Base64

fun main(args: Array<String>) {
    var passed = 0
    // check throws IllegalStateException carrying the test name, so a failure ends main before the
    // counter or the final total is reached.
    fun test(name: String, condition: Boolean) {
        check(condition) { name }
        println("PASS $name")
        passed++
    }
    // Passes when the block throws anything at all, because runCatching catches every Throwable;
    // it does not check which exception is thrown.
    fun rejects(name: String, block: () -> Unit) = test(name, runCatching(block).isFailure)

    // GTIN and serial are stored exactly as given: the leading zero is kept, and serial
    // punctuation such as hyphens and slashes is allowed.
    val key = RegistryKey("08594202320483", "250543-1-10/07")
    test("leading zero and SN exact", key.gtin == "08594202320483" && key.serialNumber == "250543-1-10/07")
    test("case sensitive key", RegistryKey("08594202320483", "Ab") != RegistryKey("08594202320483", "ab"))
    test("different SN", key != RegistryKey("08594202320483", "0001"))
    test("different GTIN", key != RegistryKey("00000000000000", "250543-1-10/07"))
    test("max serial", RegistryKey("08594202320483", "01234567890123456789").serialNumber.length == 20)
    // Rejected GTINs, in order: empty, 13 digits, a valid-length string with only its last digit
    // changed (so the final digit is checked against the others), a letter in place of a digit, 15
    // digits, and a trailing NUL. Names print character codes so control characters stay readable.
    listOf("", "08594202320483".drop(1), "08594202320483".dropLast(1) + "4", "A" + "08594202320483".drop(1),
        "085942023204830", "08594202320483\u0000").forEach { gtin ->
        rejects("invalid GTIN ${gtin.map { it.code }}") { RegistryKey(gtin, "250543-1-10/07") }
    }
    // Serials must be 1 to 20 characters with no spaces, control characters (group separator, NUL,
    // newline) or non-ASCII letters; 21 zeros is one over the limit.
    listOf("", " ", "a b", "a\u001d", "a\u0000", "a\n", "\u010d", "0".repeat(21)).forEach { serial ->
        rejects("invalid SN ${serial.map { it.code }}") { RegistryKey("08594202320483", serial) }
    }

    val asset = RegistryAsset(key, "2025-07-09", "0001", "Lůžko; \"test\"")
    test("asset exact optional fields", asset.assetId == "0001" && asset.productName == "Lůžko; \"test\"")
    // A leap day in a leap year is accepted, and the asset ID and product name default to null.
    val minimal = RegistryAsset(key, "2024-02-29")
    test("optional null", minimal.assetId == null && minimal.productName == null)
    // Impossible calendar days, month or day zero, years outside the accepted range, two-digit
    // years, unpadded months, slashes and a trailing NUL must all fail.
    listOf("2025-02-29", "2025-04-31", "2025-00-01", "2025-01-00", "2025-13-01", "1999-01-01", "2100-01-01",
        "25-01-01", "2025-1-01", "2025/01/01", "2025-01-01\u0000").forEach { date ->
        rejects("invalid date ${date.map { it.code }}") { RegistryAsset(key, date) }
    }

    test("valid metadata", RegistryMetadata(1, "12345678-1234-4234-8234-123456789abc", 123).revision == 1L)
    rejects("zero revision") { RegistryMetadata(0, "12345678-1234-4234-8234-123456789abc", 123) }
    rejects("zero timestamp") { RegistryMetadata(1, "12345678-1234-4234-8234-123456789abc", 0) }
    rejects("invalid UUID") { RegistryMetadata(1, "bad", 123) }
    // Only the lowercase canonical UUID form is accepted, so the same UUID in uppercase must be
    // rejected.
    rejects("noncanonical UUID") {
        RegistryMetadata(1, "12345678-1234-4234-8234-123456789abc".uppercase(), 123)
    }

    // From version 3, the upgrade consists only of the schema's create statements, with no ALTERs.
    test("3->4 additive only", DatabaseUpgradePlan.statements(3, 4) == RegistrySchema.createStatements)
    // From version 2, the two column additions come first; event_note depends on event_type
    // existing.
    test("2->4 ordered", DatabaseUpgradePlan.statements(2, 4) == listOf(
        "ALTER TABLE evidence_records ADD COLUMN event_type TEXT CHECK (event_type IS NULL OR event_type IN ('E01','E02','E03','E04','E05','E06','E07','E08','E09'))",
        "ALTER TABLE evidence_records ADD COLUMN event_note TEXT CHECK (event_note IS NULL OR (event_type IS NOT NULL AND typeof(event_note) = 'text'))"
    ) + RegistrySchema.createStatements)
    // The raw string is compared character for character, including its indentation and line
    // breaks, so any whitespace change in the plan's CREATE TABLE fails this test.
    test("1->4 ordered", DatabaseUpgradePlan.statements(1, 4) == listOf(
        """
        CREATE TABLE evidence_records (
            record_id TEXT NOT NULL PRIMARY KEY CHECK (length(record_id) = 36),
            gtin TEXT NOT NULL CHECK (length(gtin) = 14 AND gtin NOT GLOB '*[^0-9]*'),
            serial_number TEXT NOT NULL CHECK (length(serial_number) BETWEEN 1 AND 20),
            production_date_raw TEXT NOT NULL CHECK (length(production_date_raw) = 6 AND production_date_raw NOT GLOB '*[^0-9]*'),
            production_date_iso TEXT NOT NULL CHECK (length(production_date_iso) = 10),
            raw_text TEXT NOT NULL CHECK (length(raw_text) > 0),
            raw_hex TEXT CHECK (raw_hex IS NULL OR length(raw_hex) > 0),
            scanned_at_ms INTEGER NOT NULL CHECK (typeof(scanned_at_ms) = 'integer' AND scanned_at_ms > 0),
            scan_time_zone_id TEXT NOT NULL CHECK (length(trim(scan_time_zone_id)) > 0),
            operator_id TEXT NOT NULL CHECK (length(operator_id) BETWEEN 1 AND 32 AND operator_id NOT GLOB '*[^0-9]*'),
            operator_first_name TEXT NOT NULL CHECK (length(trim(operator_first_name)) BETWEEN 1 AND 100),
            operator_last_name TEXT NOT NULL CHECK (length(trim(operator_last_name)) BETWEEN 1 AND 100),
            app_instance_id TEXT NOT NULL CHECK (length(app_instance_id) = 36),
            location_status TEXT NOT NULL CHECK (location_status IN ('ACQUIRED','NO_PERMISSION','PROVIDER_DISABLED','TIMEOUT','CANCELLED','ERROR')),
            latitude REAL,
            longitude REAL,
            accuracy_m REAL,
            location_at_ms INTEGER,
            location_provider TEXT,
            precise_permission INTEGER,
            CHECK (
                (location_status = 'ACQUIRED'
                    AND latitude IS NOT NULL AND typeof(latitude) IN ('real','integer') AND latitude BETWEEN -90 AND 90
                    AND longitude IS NOT NULL AND typeof(longitude) IN ('real','integer') AND longitude BETWEEN -180 AND 180
                    AND accuracy_m IS NOT NULL AND typeof(accuracy_m) IN ('real','integer') AND accuracy_m > 0 AND accuracy_m <= 3.4028234663852886e38
                    AND location_at_ms IS NOT NULL AND typeof(location_at_ms) = 'integer' AND location_at_ms > 0
                    AND location_provider IS NOT NULL AND precise_permission IS NOT NULL
                    AND ((precise_permission = 1 AND location_provider = 'gps') OR (precise_permission = 0 AND location_provider = 'network')))
                OR
                (location_status <> 'ACQUIRED' AND latitude IS NULL AND longitude IS NULL
                    AND accuracy_m IS NULL AND location_at_ms IS NULL AND location_provider IS NULL AND precise_permission IS NULL)
            )
        )
    """,
        "CREATE INDEX evidence_bed_idx ON evidence_records (gtin, serial_number)",
        "CREATE INDEX evidence_time_idx ON evidence_records (scanned_at_ms)",
        "ALTER TABLE evidence_records ADD COLUMN event_type TEXT CHECK (event_type IS NULL OR event_type IN ('E01','E02','E03','E04','E05','E06','E07','E08','E09'))",
        "ALTER TABLE evidence_records ADD COLUMN event_note TEXT CHECK (event_note IS NULL OR (event_type IS NOT NULL AND typeof(event_note) = 'text'))"
    ) + RegistrySchema.createStatements)
    // Rejected requests: a start below version 1, from equal to to, a target past 4, and a
    // downgrade.
    listOf(0 to 4, 4 to 4, 3 to 5, 4 to 3).forEach { (from, to) ->
        rejects("reject $from->$to") { DatabaseUpgradePlan.statements(from, to) }
    }

    // Každý migrační příkaz se zapíše jako jeden řádek v Base64.
    val outputDir = File(args[0])
    // Base64 keeps each statement on a single line even though the CREATE TABLE text spans several
    // lines.
    val encoder = Base64.getEncoder()
    // Produces migration-1.tsv through migration-3.tsv, each holding the full path from that
    // version to 4.
    for (from in 1..3) File(outputDir, "migration-$from.tsv").writeText(
        DatabaseUpgradePlan.statements(from, 4).joinToString("\n") {
            encoder.encodeToString(it.toByteArray(Charsets.UTF_8))
        }
    )
    // Any failed check stops the run earlier, so reaching this line means every test passed.
    println("JVM TOTAL $passed/$passed")
}
