/*
 * Runs every database operation under one process-wide lock and opens a fresh helper for each,
 * closing it afterwards, so results are always re-read from a reopened connection. Reads pass
 * through integrity checks first. Writes run in a transaction, re-read the data before commit,
 * then reopen and compare again. Any mismatch throws IllegalStateException and rolls the write
 * back.
 */
package com.lorvino.evidence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

class DatabaseEngine(context: Context) {
    private val appContext = context.applicationContext

    fun inspect(): DatabaseSnapshot = synchronized(OPERATION_LOCK) { inspectClosed() }

    /**
     * The probe is checked inside the transaction and again after a full reopen through
     * inspectClosed. Because WRITE_PROBE replaces row 1, each call overwrites the previous probe.
     */
    fun writeAndVerify(): DatabaseSnapshot {
        synchronized(OPERATION_LOCK) {
            val probe = DatabaseProbe(UUID.randomUUID().toString(), System.currentTimeMillis())
            withDatabase { db ->
                checkIntegrity(db)
                db.beginTransaction()
                try {
                    db.execSQL(DatabaseSchema.WRITE_PROBE, arrayOf(probe.uuid, probe.writtenAtMillis))
                    // Data class equality compares uuid and millis. On failure
                    // setTransactionSuccessful is skipped, so the write rolls back.
                    check(readProbe(db) == probe) { "Kontrola zápisu v transakci selhala." }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            val after = inspectClosed()
            check(after.probe == probe) { "Kontrola po opětovném otevření selhala." }
            return after
        }
    }

    fun mergeRegistry(assets: List<RegistryAsset>, importId: String, importedAtMillis: Long): RegistryMergeReceipt =
        synchronized(OPERATION_LOCK) {
            withDatabase { db ->
                check(db.version == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
                RegistryWrite.merge(RegistryWriteStore(db), assets, importId, importedAtMillis)
            }
        }

    /**
     * The profile name comparison runs before OPERATION_LOCK is taken; only the write inside the
     * callback holds the lock.
     */
    fun writeEvidence(record: EventWriteRecord, movementProof: SpMoveProof? = null): EvidenceWriteReceipt {
        return OperatorStore(appContext).withPermission(
            record.evidence.operatorId,
            record.evidence.appInstanceId,
            record.details.type
        ) { profile ->
            check(record.evidence.operatorFirstName == profile.fields.firstName &&
                record.evidence.operatorLastName == profile.fields.lastName
            ) { "Profil pracovníka se změnil." }
            writeAuthorizedEvidence(record, movementProof)
        }
    }

    /**
     * Returns whether a row was actually inserted. When shouldInsert returns false nothing is
     * written, yet the stored row must still equal the computed values, so a conflicting existing
     * record fails and rolls back.
     */
    private fun writeAuthorizedEvidence(record: EventWriteRecord, movementProof: SpMoveProof?):
        EvidenceWriteReceipt =
        synchronized(OPERATION_LOCK) {
            val values = EventWrite.values(record)
            val inserted = withDatabase { db ->
                check(db.version == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
                db.beginTransaction()
                try {
                    val existing = readEvidenceValues(db, record.recordId)
                    val insert = EvidenceWrite.shouldInsert(values, existing)
                    if (insert) {
                        if (record.details.type == EvidenceEventType.E06) {
                            throw SpBlocked("BTK prováděj pouze ze staženého úkolu.")
                        }
                        if (record.details.type.code in SpSnapshot.MOVES) {
                            SpOperationGate.requireMovement(appContext, db, record, movementProof)
                        }
                        // Only null, String, Long and Double are accepted. These mirror the four
                        // cursor types readEvidenceValues reads back, so the later list comparison
                        // compares like with like.
                        val content = ContentValues(EventWrite.columns.size)
                        EventWrite.columns.zip(values).forEach { entry ->
                            val column = entry.first
                            when (val value = entry.second) {
                                null -> content.putNull(column)
                                is String -> content.put(column, value)
                                is Long -> content.put(column, value)
                                is Double -> content.put(column, value)
                                else -> error("Nepodporovaný typ pole: $column")
                            }
                        }
                        db.insertOrThrow("evidence_records", null, content)
                    }
                    // Under SQLite type affinity, a Long stored in a TEXT column comes back as a
                    // String and fails this equality.
                    check(readEvidenceValues(db, record.recordId) == values) { "Kontrola zápisu selhala." }
                    db.setTransactionSuccessful()
                    insert
                } finally {
                    db.endTransaction()
                }
            }
            // A second connection after commit checks what was actually persisted, not the
            // transaction's view.
            withDatabase { db ->
                check(readEvidenceValues(db, record.recordId) == values) { "Kontrola po otevření databáze selhala." }
            }
            return EvidenceWriteReceipt(record.recordId, inserted)
        }

    /**
     * Returns null when no row has the id. Values are read by index, so column names must match
     * EventWrite.columns in order. A second row with the same id throws.
     */
    private fun readEvidenceValues(db: SQLiteDatabase, id: String): List<Any?>? =
        db.rawQuery(EventWrite.selectById, arrayOf(id)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            check(cursor.columnNames.toList() == EventWrite.columns) { "Nesouhlasí datová pole." }
            val values = EventWrite.columns.indices.map { index ->
                when (cursor.getType(index)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                    else -> error("Neočekávaný typ uloženého pole.")
                }
            }
            check(!cursor.moveToNext()) { "Duplicitní UUID v databázi." }
            return values
        }

    private fun inspectClosed(): DatabaseSnapshot = withDatabase { db ->
        checkIntegrity(db)
        val sqliteVersion = db.rawQuery("SELECT sqlite_version()", null).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getString(0)
        }
        val evidenceCount = db.rawQuery("SELECT COUNT(*) FROM evidence_records", null).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getLong(0)
        }
        DatabaseSnapshot(db.version, sqliteVersion, readProbe(db), evidenceCount)
    }

    /**
     * The order is fixed. user_version must match, quick_check must return exactly one row "ok",
     * and foreign keys must be enforced on this connection.
     */
    private fun checkIntegrity(db: SQLiteDatabase) {
        check(db.version == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
        db.rawQuery("PRAGMA quick_check", null).use { cursor ->
            check(cursor.moveToFirst() && cursor.getString(0) == "ok" && !cursor.moveToNext()) {
                "Kontrola integrity SQLite selhala."
            }
        }
        db.rawQuery("PRAGMA foreign_keys", null).use { cursor ->
            check(cursor.moveToFirst() && cursor.getInt(0) == 1) { "Kontrola cizích klíčů selhala." }
        }
    }

    /**
     * Returns null when the probe was never written. A uuid that does not round-trip through
     * UUID.fromString unchanged is rejected; uppercase hex parses but prints lowercase.
     */
    private fun readProbe(db: SQLiteDatabase): DatabaseProbe? = db.rawQuery(DatabaseSchema.READ_PROBE, null).use { cursor ->
        if (!cursor.moveToFirst()) {
            return null
        }
        val uuid = cursor.getString(0)
        val writtenAtMillis = cursor.getLong(1)
        check(UUID.fromString(uuid).toString() == uuid && writtenAtMillis > 0) {
            "Neplatný testovací záznam."
        }
        return DatabaseProbe(uuid, writtenAtMillis)
    }

    /**
     * The helper is closed in finally even when the action throws. Callers must not keep the
     * SQLiteDatabase beyond the lambda.
     */
    private fun <T> withDatabase(action: (SQLiteDatabase) -> T): T {
        val helper = EvidenceDatabase(appContext)
        try {
            return action(helper.writableDatabase)
        } finally {
            helper.close()
        }
    }

    companion object {
        /**
         * Lives in the companion object, so operations from separate engine instances still run
         * one at a time.
         */
        private val OPERATION_LOCK = Any()
    }
}
