/*
 * Opens the task SQLite database at schema version 1, stored under the no-backup files directory,
 * with foreign keys enforced on every connection. onCreate builds task_plans, where a CHECK ties
 * CANCELLED status to a non-null cancel reason, and task_items, whose rows reference a plan and
 * block its deletion. An upgrade, a downgrade or a corrupt file ends in an error, and stored data
 * is neither migrated nor dropped.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper

import java.io.File

/**
 * Uses the application context so the helper does not keep the caller's context; the null argument
 * selects the default cursor factory.
 */
internal class TaskDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    File(context.applicationContext.noBackupFilesDir, "hi_ai_tasks.db").absolutePath,
    null,
    1,
    // A corrupt file is reported instead of being deleted by the default handler.
    DatabaseErrorHandler { throw SQLiteDatabaseCorruptException("Databáze úkolů je poškozena. Nebyla odstraněna.") },
) {
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off unless set on each connection, so without this the
        // RESTRICT on task_items would not be checked.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE task_plans (
                plan_id TEXT PRIMARY KEY NOT NULL,
                revision INTEGER NOT NULL CHECK (revision > 0),
                operator_id TEXT NOT NULL,
                kind TEXT NOT NULL CHECK (kind IN ('INVENTURA','BTK','SERVIS')),
                status TEXT NOT NULL CHECK (status IN ('APPROVED','CANCELLED')),
                title TEXT NOT NULL,
                planned_date TEXT NOT NULL,
                note TEXT NOT NULL,
                cancel_reason TEXT,
                imported_at_ms INTEGER NOT NULL,
                CHECK ((status = 'APPROVED' AND cancel_reason IS NULL)
                    OR (status = 'CANCELLED' AND cancel_reason IS NOT NULL))
            )
            """.trimIndent()
        )
        // The composite key rejects the same gtin and serial pair twice within one plan.
        db.execSQL(
            """
            CREATE TABLE task_items (
                plan_id TEXT NOT NULL,
                gtin TEXT NOT NULL,
                serial_number TEXT NOT NULL,
                PRIMARY KEY (plan_id, gtin, serial_number),
                FOREIGN KEY (plan_id)
                    REFERENCES task_plans(plan_id)
                    ON DELETE RESTRICT
            )
            """.trimIndent()
        )
        // Column order suits lookups by operator alone or by operator, kind and status.
        db.execSQL("CREATE INDEX task_operator_index ON task_plans(operator_id, kind, status)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Nepodporovaná migrace databáze úkolů.")
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Nepodporovaná starší databáze úkolů.")
    }
}
