/*
 * Opens the existing evidence database, applies a registry snapshot through RegistrySnapshotApply
 * and closes the connection. It then re-reads the registry through a separate store to confirm
 * that the written metadata and assets match the packet.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

class RegistrySnapshotStore(context: Context) {
    private val app = context.applicationContext

    fun apply(packet: RegistryZipPacket): RegistryMergeReceipt {
        val file = File(app.noBackupFilesDir, DatabaseSchema.FILE_NAME)
        if (!file.isFile) error("Databáze neexistuje.")
        // The custom error handler throws on corruption instead of letting Android's default
        // handler delete the database file.
        val database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE) { _ ->
            throw SQLiteDatabaseCorruptException("Databáze je poškozena.")
        }
        val receipt = try {
            database.setForeignKeyConstraintsEnabled(true)
            // Only database version 6 is accepted. Any other version throws before the database is
            // written.
            check(database.version == DatabaseSchema.VERSION)
            RegistrySnapshotApply.apply(RegistryWriteStore(database), packet)
        } finally {
            database.close()
        }
        // The connection is already closed, so this read goes through its own store. The
        // comparison uses sets, so row order does not matter.
        val verified = RegistryReadStore(app).readAll()
        if (verified !is RegistryReadResult.Ready || verified.metadata != packet.metadata || verified.value.toSet() != packet.assets.toSet()) {
            error("Zápis registru nebyl potvrzen.")
        }
        return receipt
    }
}
