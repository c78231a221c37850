/*
 * Reads one page of event history from the app's database file, opened read-only, after checking
 * the schema version and column order, and decodes each row through EventHistoryRead.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

class EventHistoryStore(context: Context) {
    private val path = File(context.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME)

    fun read(page: Int = 0): EventHistoryPage {
        val query = EventHistoryRead.query(page)
        if (!path.isFile) error("Databáze zatím neexistuje. ")
        // The error handler throws instead of letting the default handler delete a corrupted file.
        val db = SQLiteDatabase.openDatabase(
            path.absolutePath,
            null,
            SQLiteDatabase.OPEN_READONLY
        ) { throw SQLiteDatabaseCorruptException("Databáze je poškozena; nebyla úmyslně odstraněna.") }
        db.use {
            check(it.isReadOnly) { "Databáze není otevřena pouze pro čtení." }
            check(it.version == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
            // Column names must match EventHistoryRead.columns in order, because values are read
            // by position.
            val rows = it.rawQuery(query.sql, query.args.toTypedArray()).use { cursor ->
                check(cursor.columnNames.toList() == EventHistoryRead.columns) { "Nesouhlasí datová pole." }
                buildList {
                    while (cursor.moveToNext()) {
                        add(EventHistoryRead.decode((EventHistoryRead.columns.indices).map { index ->
                            when (cursor.getType(index)) {
                                Cursor.FIELD_TYPE_NULL -> null
                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                                else -> error("Neočekávaný typ pole: ${EventHistoryRead.columns[index]}")
                            }
                        }))
                    }
                }
            }
            // Returning inside use still closes the database; the cursor was already closed once
            // the rows were collected.
            return EventHistoryRead.page(rows)
        }
    }
}
