/*
 * Gives inventory screens access to an existing SQLite database, opening one short-lived
 * connection per call. Every write goes through authorized, which wraps one connection and one
 * transaction inside the operator permission call. The current profile must equal the caller's,
 * and standalone rejects sessions owned by a task run before InventoryOperations does the work.
 * resume skips the permission step and only reads inside a transaction. Connections are closed
 * when each call returns, so callers must not keep an InventoryConnection after its block ends.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

class InventoryStore(context: Context) {
    private val operatorStore = OperatorStore(context)
    /**
     * Kept out of backup; nothing here creates this file, so withConnection fails its first check
     * until the file exists.
     */
    private val path = File(context.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME)

    internal fun <T> withConnection(action: (InventoryConnection) -> T): T {
        check(path.isFile)
        val database = SQLiteDatabase.openDatabase(
            path.absolutePath,
            null,
            SQLiteDatabase.OPEN_READWRITE,
        ) { throw SQLiteDatabaseCorruptException("Databáze inventury je poškozena.") }
        try {
            // Foreign key enforcement is per connection, so it is switched on at every open.
            database.setForeignKeyConstraintsEnabled(true)
            check(database.version == DatabaseSchema.VERSION)
            return action(
                object : InventoryConnection {
                    override fun <R> transaction(action: () -> R): R {
                        // Nested calls join the outer transaction, so only the outermost call
                        // commits or rolls back.
                        if (database.inTransaction()) return action()
                        database.beginTransaction()
                        try {
                            // If action throws, success is never marked, and endTransaction then
                            // rolls back every change.
                            return action().also {
                                database.setTransactionSuccessful()
                            }
                        } finally {
                            database.endTransaction()
                        }
                    }

                    override fun query(sql: String, args: List<String>): List<List<Any?>> =
                        database.rawQuery(sql, args.toTypedArray()).use { cursor ->
                            buildList {
                                while (cursor.moveToNext()) {
                                    add(
                                        List(cursor.columnCount) { index ->
                                            when (cursor.getType(index)) {
                                                Cursor.FIELD_TYPE_NULL -> null
                                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                                                else -> error("Neočekávaný typ pole inventury.")
                                            }
                                        },
                                    )
                                }
                            }
                        }

                    override fun execute(sql: String, args: List<Any?>) {
                        database.execSQL(sql, args.toTypedArray())
                    }
                },
            )
        } finally {
            // Runs even when the version check or action throws.
            database.close()
        }
    }

    private fun <T> authorized(
        expected: OperatorProfile,
        action: (InventoryConnection, OperatorProfile) -> T,
    ): T = operatorStore.withPermission(expected.fields.operatorId, expected.appInstanceId, EvidenceEventType.E07) { current ->
        check(current == expected) { "Profil pracovníka se změnil. Otevři inventuru znovu." }
        withConnection { db -> db.transaction { action(db, current) } }
    }

    // Sessions linked to a task run must be handled through the task flow.
    private fun standalone(db: InventoryConnection, id: String) {
        check(
            db.query(
                "SELECT plan_id FROM task_runs WHERE inventory_session_id=?",
                listOf(id),
            ).isEmpty(),
        ) { "Tato inventura patří úkolu. Otevři MOJE ÚKOLY." }
    }

    fun resume(expected: OperatorProfile): InventoryProgress? =
        withConnection { db ->
            db.transaction {
                // Reads without the permission step; a found session tied to a task run throws
                // instead of returning null.
                InventoryOperations.resume(db, expected)?.also { standalone(db, it.session.sessionId) }
            }
        }

    fun start(expected: OperatorProfile): InventoryProgress =
        authorized(expected) { db, current ->
            InventoryOperations.resume(db, current)?.also { standalone(db, it.session.sessionId) }
            // The timestamp is taken inside the transaction, after the permission and profile
            // checks.
            InventoryOperations.start(db, current, System.currentTimeMillis())
        }

    fun location(
        expected: OperatorProfile,
        id: String,
        location: EvidenceLocation,
    ): InventoryProgress =
        authorized(expected) { db, current ->
            standalone(db, id)
            InventoryOperations.setLocation(db, current, id, location)
        }

    fun scan(
        expected: OperatorProfile,
        id: String,
        input: InventoryCapture,
        evidenceNote: String?,
    ): InventoryScanReceipt =
        authorized(expected) { db, current ->
            standalone(db, id)
            InventoryOperations.scan(db, current, id, input, evidenceNote)
        }

    fun note(
        expected: OperatorProfile,
        id: String,
        note: String,
    ): InventoryProgress =
        authorized(expected) { db, current ->
            standalone(db, id)
            InventoryOperations.saveNote(db, current, id, note)
        }

    fun finish(
        expected: OperatorProfile,
        id: String,
        operatorSummary: String,
    ): InventoryProgress =
        authorized(expected) { db, current ->
            standalone(db, id)
            InventoryOperations.finish(
                db,
                current,
                id,
                System.currentTimeMillis(),
                operatorSummary,
            )
        }
}
