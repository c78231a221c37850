/*
 * Holds the SQL that creates the inventory session table and links evidence records to it. The
 * session table's CHECK constraints enforce the same rules as InventorySession's init block:
 * 36-character ids, an operator id of 1 to 32 digits, a positive start time and revision, and a
 * finish time only when FINISHED. createStatements returns the statements in the order they must
 * run. The table comes first because the added column references it, and the index and triggers
 * then use that column.
 */
package com.lorvino.evidence

object InventorySchema {
    const val TABLE = "inventory_sessions"

    /**
     * The last CHECK makes the location columns all-or-nothing. ACQUIRED needs every field in
     * range, with provider 'gps' when precise_permission is 1 and 'network' when it is 0. Any
     * other status, NULL included, needs all of them NULL. IS is used instead of = so a NULL
     * status still gives true or false; a NULL result would let SQLite pass the check.
     */
    const val CREATE = """
        CREATE TABLE inventory_sessions (
            inventory_session_id TEXT NOT NULL PRIMARY KEY CHECK (length(inventory_session_id) = 36),
            operator_id TEXT NOT NULL CHECK (length(operator_id) BETWEEN 1 AND 32 AND operator_id NOT GLOB '*[^0-9]*'),
            app_instance_id TEXT NOT NULL CHECK (length(app_instance_id) = 36),
            started_at_ms INTEGER NOT NULL CHECK (typeof(started_at_ms) = 'integer' AND started_at_ms > 0),
            finished_at_ms INTEGER,
            inventory_status TEXT NOT NULL CHECK (inventory_status IN ('OPEN','FINISHED')),
            registry_revision INTEGER NOT NULL CHECK (typeof(registry_revision) = 'integer' AND registry_revision > 0),
            inventory_note TEXT CHECK (inventory_note IS NULL OR typeof(inventory_note) = 'text'),
            location_status TEXT CHECK (location_status IS NULL OR location_status IN ('ACQUIRED','NO_PERMISSION','PROVIDER_DISABLED','TIMEOUT','CANCELLED','ERROR')),
            latitude REAL,
            longitude REAL,
            accuracy_m REAL,
            location_at_ms INTEGER,
            location_provider TEXT,
            precise_permission INTEGER,
            CHECK ((inventory_status = 'OPEN' AND finished_at_ms IS NULL) OR
                (inventory_status = 'FINISHED' AND finished_at_ms IS NOT NULL AND typeof(finished_at_ms) = 'integer' AND finished_at_ms >= started_at_ms)),
            CHECK ((location_status IS 'ACQUIRED'
                AND latitude IS NOT NULL AND typeof(latitude) IN ('real','integer') AND latitude BETWEEN -90 AND 90
                AND longitude IS NOT NULL AND typeof(longitude) IN ('real','integer') AND longitude BETWEEN -180 AND 180
                AND accuracy_m IS NOT NULL AND typeof(accuracy_m) IN ('real','integer') AND accuracy_m > 0 AND accuracy_m <= 3.4028234663852886e38
                AND location_at_ms IS NOT NULL AND typeof(location_at_ms) = 'integer' AND location_at_ms > 0
                AND location_provider IS NOT NULL AND precise_permission IS NOT NULL
                AND ((precise_permission = 1 AND location_provider = 'gps') OR (precise_permission = 0 AND location_provider = 'network')))
                OR (location_status IS NOT 'ACQUIRED' AND latitude IS NULL AND longitude IS NULL AND accuracy_m IS NULL
                AND location_at_ms IS NULL AND location_provider IS NULL AND precise_permission IS NULL))
        )
    """

    /**
     * Only E07 rows may carry a session, and RESTRICT blocks deleting or re-keying a session that
     * records still reference.
     */
    const val ADD_SESSION = "ALTER TABLE evidence_records ADD COLUMN inventory_session_id TEXT " +
        "REFERENCES inventory_sessions(inventory_session_id) " +
        "ON DELETE RESTRICT ON UPDATE RESTRICT " +
        "CHECK (inventory_session_id IS NULL OR event_type IS 'E07')"

    /**
     * The index is partial, so rows without a session are excluded. A second record with the same
     * gtin and serial in one session fails its insert.
     */
    const val UNIQUE_BED = "CREATE UNIQUE INDEX inventory_session_bed_idx ON evidence_records " +
        "(inventory_session_id, gtin, serial_number) " +
        "WHERE inventory_session_id IS NOT NULL"

    /**
     * Works with the column CHECK: that CHECK forbids a session link on other event types, and
     * this trigger forbids an E07 row without a link.
     */
    const val REQUIRE_LINK_INSERT = """
        CREATE TRIGGER inventory_e07_link_insert BEFORE INSERT ON evidence_records
        WHEN NEW.event_type IS 'E07' AND NEW.inventory_session_id IS NULL
        BEGIN SELECT RAISE(ABORT, 'E07 requires inventory session'); END
    """

    /**
     * Fires only when event_type or inventory_session_id is updated, catching a record switched to
     * E07 or a link cleared.
     */
    const val REQUIRE_LINK_UPDATE = """
        CREATE TRIGGER inventory_e07_link_update BEFORE UPDATE OF event_type, inventory_session_id ON evidence_records
        WHEN NEW.event_type IS 'E07' AND NEW.inventory_session_id IS NULL
        BEGIN SELECT RAISE(ABORT, 'E07 requires inventory session'); END
    """

    /**
     * Builds a new list on each access.
     */
    val createStatements: List<String>
        get() = listOf(
            CREATE,
            ADD_SESSION,
            UNIQUE_BED,
            REQUIRE_LINK_INSERT,
            REQUIRE_LINK_UPDATE
        )
}
