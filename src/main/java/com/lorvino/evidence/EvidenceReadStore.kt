/*
 * Opens the evidence database read-only, runs the EvidenceRead query, decodes each row and then
 * pages the results. The read fails unless the file exists, the connection is read-only, the
 * schema version is 6 and the column names equal EvidenceWrite.columns.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

class EvidenceReadStore(context: Context) {
    private val path = File(context.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME)
    fun read(filter: EvidenceFilter, page: Int = 0): EvidenceReadPage {
        val query = EvidenceRead.query(filter, page); check(path.isFile) { "Databáze zatím neexistuje. Nejprve použij OTEVŘÍT / NAČÍST TEST." }
        // The error handler throws instead of letting SQLite delete a corrupt database file.
        return SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.OPEN_READONLY) { _: SQLiteDatabase -> throw SQLiteDatabaseCorruptException("Databáze je poškozena; nebyla úmyslně odstraněna.") }.use { db ->
            check(db.isReadOnly) { "Databáze není otevřena pouze pro čtení." }; check(db.version == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
            val rows = mutableListOf<EvidenceRecord>()
            db.rawQuery(query.sql, query.args.toTypedArray()).use {
                val names = it.columnNames.toList(); check(names == EvidenceWrite.columns) { "Nesouhlasí datová pole." }
                // Each cell is read by its stored SQLite type as null, Long, Double or String, so
                // decode can check the exact type. A blob fails the read.
                while (it.moveToNext()) rows += EvidenceRead.decode(EvidenceWrite.columns.indices.map { idx -> when (it.getType(idx)) { Cursor.FIELD_TYPE_NULL -> null; Cursor.FIELD_TYPE_INTEGER -> it.getLong(idx); Cursor.FIELD_TYPE_FLOAT -> it.getDouble(idx); Cursor.FIELD_TYPE_STRING -> it.getString(idx); else -> error("Neočekávaný typ pole: ${EvidenceWrite.columns[idx]}") } })
            }
            // The LIMIT means there are at most PAGE_SIZE + 1 rows, which is what page() requires.
            EvidenceRead.page(rows)
        }
    }
}
