/*
 * Builds the ordered list of SQL statements that upgrade the evidence database from version 1, 2
 * or 3 to version 4. Steps are cumulative: each older version runs every later step too, and all
 * paths end with the registry schema statements. Order matters because the column additions expect
 * evidence_records to exist, which a version-1 upgrade creates first.
 */
package com.lorvino.evidence

internal object DatabaseUpgradePlan {
    fun statements(oldVersion: Int, newVersion: Int): List<String> {
        // Only target version 4 from a source of 1 to 3 passes; any other pair, such as 3 to 5 or
        // 4 to 4, throws IllegalStateException with the message below.
        check(newVersion == 4 && oldVersion in 1 until 4) {
            "Chybí migrace databáze: $oldVersion -> $newVersion"
        }

        return buildList {
            // From version 1 the table is created without IF NOT EXISTS, so this step fails if
            // evidence_records already exists.
            if (oldVersion == 1) {
                // The table check ties the location columns to location_status: ACQUIRED requires
                // all of them, in range, with gps paired to precise_permission 1 and network to 0;
                // every other status requires all of them to be null.
                addAll(
                    listOf(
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
                        "CREATE INDEX evidence_time_idx ON evidence_records (scanned_at_ms)"
                    )
                )
            }

            // This step applies to sources 1 and 2, so a version-1 upgrade runs three create
            // statements and then these two. event_note may hold text only when event_type is set.
            if (oldVersion <= 2) {
                addAll(
                    listOf(
                        "ALTER TABLE evidence_records ADD COLUMN event_type TEXT CHECK (event_type IS NULL OR event_type IN ('E01','E02','E03','E04','E05','E06','E07','E08','E09'))",
                        "ALTER TABLE evidence_records ADD COLUMN event_note TEXT CHECK (event_note IS NULL OR (event_type IS NOT NULL AND typeof(event_note) = 'text'))"
                    )
                )
            }

            // This step runs for every source, so a version-3 upgrade consists only of the
            // registry statements.
            addAll(RegistrySchema.createStatements)
        }
    }
}
