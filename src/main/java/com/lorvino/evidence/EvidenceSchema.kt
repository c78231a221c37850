/*
 * Holds the SQL text for the evidence table: its DDL, two indexes and a row count. The CREATE
 * statement repeats the field rules that EvidenceRecord's init block applies, so a row written by
 * some other path is still rejected by the database. TABLE is interpolated into COUNT and into
 * EvidenceWrite's query, while the DDL strings spell the table name out literally. Both index
 * statements reference the table, so they can only run after CREATE.
 */
package com.lorvino.evidence

object EvidenceSchema {
    const val TABLE = "evidence_records"
    /**
     * Serves lookups by gtin alone or by gtin plus serial_number, since SQLite can use the leading
     * columns of a composite index.
     */
    const val CREATE_BED_INDEX =
        "CREATE INDEX evidence_bed_idx ON evidence_records (gtin, serial_number)"
    /**
     * Serves ordering or range filters on scan time.
     */
    const val CREATE_TIME_INDEX =
        "CREATE INDEX evidence_time_idx ON evidence_records (scanned_at_ms)"
    const val COUNT = "SELECT COUNT(*) FROM $TABLE"

    /**
     * NOT GLOB '*[^0-9]*' rejects any value that contains a non-digit character. The table-level
     * CHECK ties the location columns to location_status: ACQUIRED needs every location column
     * set, coordinates in range, positive accuracy and timestamp, and precise_permission 1 with
     * provider 'gps' or 0 with 'network'. Any other status needs all six location columns null.
     * The typeof checks reject values that SQLite would keep as text after its column-affinity
     * conversion.
     */
    const val CREATE = """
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
    """
}
