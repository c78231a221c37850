/*
 * Builds an archive from the app's SQLite database in a temporary cache file, then either copies
 * it to a caller-chosen content URI or passes it to DirectSmtp.send. Both public paths share
 * createArchive and delete the temporary file whether they succeed or fail. createArchive opens
 * the database read-only and passes each query's rows to the CsvExport.archive callback as lists
 * of typed column values.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

class CsvExportStore(context: Context) {
    private val app = context.applicationContext
    private val path = File(app.noBackupFilesDir, DatabaseSchema.FILE_NAME)

    fun save(destination: Uri): CsvExport.Counts {
        check(path.isFile)
        // The archive is built in full before the destination is opened for writing, so a failure
        // while reading the database never truncates the destination.
        val temp = File.createTempFile("evidence-export-", ".zip", app.cacheDir)
        try {
            val counts = createArchive(temp)
            val output = app.contentResolver.openOutputStream(destination, "wt")
                ?: error("Cílový soubor nelze otevřít.")
            output.use {
                temp.inputStream().use { source -> source.copyTo(it) }
                it.flush()
            }
            return counts
        } finally {
            temp.delete()
        }
    }

    fun send(recipient: String, password: String, filename: String): CsvExport.Counts {
        check(path.isFile)
        val temp = File.createTempFile("evidence-export-", ".zip", app.cacheDir)
        try {
            val counts = createArchive(temp)
            DirectSmtp.send(recipient, password, temp, filename)
            return counts
        } finally {
            temp.delete()
        }
    }

    private fun createArchive(temp: File): CsvExport.Counts {
        check(path.isFile)
        // The error handler throws instead of letting the platform delete a corrupt file, so the
        // export aborts and the database file is left in place.
        val database = SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.OPEN_READONLY) {
            throw SQLiteDatabaseCorruptException("Databáze je poškozena.")
        }
        try {
            check(database.isReadOnly && database.version == DatabaseSchema.VERSION)
            FileOutputStream(temp).use { output ->
                return CsvExport.archive(output) { select, expected, emit ->
                    database.rawQuery(select, null).use { cursor ->
                        check(cursor.columnNames.toList() == expected)
                        // Values are read by position, which the column-name check makes safe.
                        // Each row becomes a list in the expected column order.
                        while (cursor.moveToNext()) {
                            emit((expected.indices).map { column ->
                                when (cursor.getType(column)) {
                                    Cursor.FIELD_TYPE_NULL -> null
                                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
                                    Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(column)
                                    Cursor.FIELD_TYPE_STRING -> cursor.getString(column)
                                    else -> error("Neočekávaný typ pole exportu.")
                                }
                            })
                        }
                    }
                }
            }
        } finally {
            database.close()
        }
    }
}
