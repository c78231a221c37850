/*
 * Opens the app's evidence SQLite database read-only for each call, hands it to RegistryRead as a
 * RegistryReadConnection, and always closes it afterwards. Each public method wraps one
 * RegistryRead function, so open, schema and query failures all return as Error results rather
 * than exceptions. Cursor values become Long, String or null, the only types RegistryRead's casts
 * accept.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

class RegistryReadStore(context: Context) {
    /**
     * noBackupFilesDir keeps the file out of Android's automatic backups.
     */
    private val path =
        File(context.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME)

    private fun <T> withRead(action: (RegistryReadConnection) -> T): T {
        // A missing file fails here, before any open is attempted.
        check(path.isFile) { "Databáze neexistuje." }
        // The corruption handler throws so that the database file is never deleted.
        val database =
            SQLiteDatabase.openDatabase(
                path.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY,
            ) { _ ->
                throw SQLiteDatabaseCorruptException("Databáze je poškozena; nebyla úmyslně odstraněna.")
            }
        // The finally closes the database even when a check or the action throws.
        try {
            check(database.isReadOnly) { "Databáze není otevřena pouze pro čtení." }
            // Only schema version 6 is read; any other version is rejected before a query runs.
            check(database.version == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
            return action(
                object : RegistryReadConnection {
                    // Rows are fully copied into lists before use closes the cursor, so results
                    // stay valid after the database closes.
                    override fun query(sql: String, args: List<String>): List<List<Any?>> =
                        database.rawQuery(sql, args.toTypedArray()).use { cursor ->
                            buildList {
                                while (cursor.moveToNext()) {
                                    add(
                                        (0 until cursor.columnCount).map { column ->
                                            when (cursor.getType(column)) {
                                                Cursor.FIELD_TYPE_NULL -> null
                                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
                                                Cursor.FIELD_TYPE_STRING -> cursor.getString(column)
                                                else -> error("Neočekávaný typ pole registru.")
                                            }
                                        },
                                    )
                                }
                            }
                        }
                },
            )
        } finally {
            database.close()
        }
    }

    fun readAll(): RegistryReadResult<List<RegistryAsset>> =
        try {
            // This catch covers failures inside withRead itself (missing file, opening, version
            // check), which RegistryRead's own try never sees.
            withRead { RegistryRead.readAll(it) }
        } catch (e: Exception) {
            RegistryReadResult.Error(e.message ?: "Čtení registru selhalo.")
        }

    fun status(): RegistryReadResult<Unit> =
        try {
            withRead { RegistryRead.status(it) }
        } catch (e: Exception) {
            RegistryReadResult.Error(e.message ?: "Čtení registru selhalo.")
        }

    fun lookup(key: RegistryKey): RegistryLookupResult =
        try {
            withRead { RegistryRead.lookup(it, key) }
        } catch (e: Exception) {
            RegistryLookupResult.Error(e.message ?: "Čtení registru selhalo.")
        }
}
