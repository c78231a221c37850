/*
 * Reads one evidence record by id from the app's no-backup SQLite database.
 * EvidenceDetailRead.query supplies the SQL and its arguments. Each column value is converted by
 * its SQLite type, and EvidenceDetailRead.decode builds the EvidenceDetail from the list. A
 * missing file, wrong schema version, unexpected columns, or an absent or repeated row throws
 * rather than returning partial data.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

internal class EvidenceDetailStore(context: Context) {
    private val path = File(context.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME)

    fun read(id: String): EvidenceDetail {
        val query = EvidenceDetailRead.query(id)
        if (!path.isFile) throw IllegalStateException("Databáze neexistuje.")
        // The corruption handler throws, so a damaged file fails this read instead of being passed
        // to the default handler.
        SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.OPEN_READONLY) { _ ->
            throw SQLiteDatabaseCorruptException("Databáze je poškozena.")
        }.use { database ->
            check(database.isReadOnly && database.version == DatabaseSchema.VERSION) { "Nesprávné schéma databáze." }
            database.rawQuery(query.sql, query.args.toTypedArray()).use { cursor ->
                check(cursor.columnNames.toList() == EvidenceDetailRead.resultColumns)
                if (!cursor.moveToNext()) throw IllegalStateException("Záznam nebyl nalezen.")
                // Values follow the order of resultColumns: integers become Long, reals become
                // Double and text becomes String. A blob or any other type throws.
                val values = EvidenceDetailRead.resultColumns.indices.map { index ->
                    when (cursor.getType(index)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                        Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                        else -> throw IllegalStateException("Neočekávaný typ pole.")
                    }
                }
                // A second matching row means the id is not unique, so the read fails instead of
                // picking one.
                if (cursor.moveToNext()) throw IllegalStateException("Duplicitní UUID záznamu.")
                val detail = EvidenceDetailRead.decode(values)
                check(detail.record.evidence.recordId == id)
                return detail
            }
        }
    }
}
