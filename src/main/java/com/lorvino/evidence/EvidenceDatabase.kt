/*
 * Opens the app's SQLite store in noBackupFilesDir at schema version 6. It builds every table on a
 * fresh install, or brings versions 1 to 5 forward to 6. Every connection gets foreign-key
 * enforcement first, through onConfigure. Corruption raises an exception instead of going through
 * the platform default handler, which would delete the database file. Downgrades are refused.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class EvidenceDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    File(context.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME).absolutePath,
    null,
    DatabaseSchema.VERSION,
    { throw SQLiteDatabaseCorruptException("Databáze je poškozena; soubor nebyl úmyslně odstraněn.") },
) {
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off per connection. onConfigure runs before onCreate and
        // onUpgrade, so the schema statements already run with enforcement on.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // CHECK (id = 1) limits engine_probe to a single row, and probe_uuid must be exactly 36
        // characters.
        db.execSQL("""
        CREATE TABLE engine_probe (
            id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            probe_uuid TEXT NOT NULL CHECK (length(probe_uuid) = 36),
            written_at_ms INTEGER NOT NULL CHECK (written_at_ms > 0)
        )
    """)
        createEvidenceSchema(db)
        // This ALTERs evidence_records, so it must run after createEvidenceSchema.
        addEventSchema(db)
        RegistrySchema.createStatements.forEach(db::execSQL)
        InventorySchema.createStatements.forEach(db::execSQL)
        TaskExecutionSchema.statements.forEach(db::execSQL)
    }

    private fun createEvidenceSchema(db: SQLiteDatabase) {
        // A NOT GLOB '*[^0-9]*' check rejects any non-digit, so "12A" fails. The accuracy upper
        // bound equals Float.MAX_VALUE. An ACQUIRED status needs every location field, with gps
        // paired with precise_permission 1 or network with 0. Any other status needs all of them
        // null.
        db.execSQL("""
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
    """)
        // This index covers lookups by gtin plus serial_number; the next one covers filtering or
        // ordering by scan time.
        db.execSQL("CREATE INDEX evidence_bed_idx ON evidence_records (gtin, serial_number)")
        db.execSQL("CREATE INDEX evidence_time_idx ON evidence_records (scanned_at_ms)")
    }

    private fun addEventSchema(db: SQLiteDatabase) {
        // event_type is either null or one of E01 to E09. event_note may be set only when
        // event_type is set, and it must be stored as text.
        db.execSQL("ALTER TABLE evidence_records ADD COLUMN event_type TEXT " +
            "CHECK (event_type IS NULL OR event_type IN ('E01','E02','E03','E04','E05','E06','E07','E08','E09'))")
        db.execSQL("ALTER TABLE evidence_records ADD COLUMN event_note TEXT " +
            "CHECK (event_note IS NULL OR (event_type IS NOT NULL AND typeof(event_note) = 'text'))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any other pair throws IllegalStateException, for example 0 to 6 or 5 to 7.
        check(newVersion == DatabaseSchema.VERSION && oldVersion in 1..5)
        // From versions 1 to 4 this first replays the inventory steps up to 5; for example, old
        // version 3 runs statements(3, 5).
        if (oldVersion < 5) InventoryUpgradePlan.statements(oldVersion, 5).forEach(db::execSQL)
        // Every upgrade, including one from 5, runs the same task-execution list as onCreate, so
        // upgraded and fresh schemas match.
        TaskExecutionSchema.statements.forEach(db::execSQL)
    }
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("Nepodporovaná starší verze aplikace: $oldVersion -> $newVersion")
    }
}
