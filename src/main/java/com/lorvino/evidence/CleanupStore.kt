/*
 * Runs a one-time registry cleanup on the app's no-backup database and records completion in
 * private preferences. preview returns null once the cleanup is done, and it marks the cleanup
 * done when RegistryCleanup finds nothing. apply marks it done afterwards. Each call opens the
 * database read-write with foreign keys on, requires schema version 6 and always closes it.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

@Suppress("DEPRECATION")
internal class CleanupStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun done(): Boolean = prefs.getBoolean(PREF_DONE, false)
    /**
     * check fails if commit does not report the write as stored.
     */
    fun markDone() = check(prefs.edit().putBoolean(PREF_DONE, true).commit())

    private fun <T> use(action: (RegistryWriteConnection) -> T): T {
        val file = File(app.noBackupFilesDir, DatabaseSchema.FILE_NAME)
        check(file.isFile)
        // Throwing from the error handler turns detected corruption into an exception.
        val database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE) {
            throw SQLiteDatabaseCorruptException("Databáze je poškozena.")
        }
        return try {
            database.setForeignKeyConstraintsEnabled(true)
            check(database.version == DatabaseSchema.VERSION)
            action(RegistryWriteStore(database))
        } finally { database.close() }
    }

    fun preview(): CleanupPlan? {
        if (done()) return null
        return use { RegistryCleanup.preview(it) }.also { if (it == null) markDone() }
    }

    fun apply(plan: CleanupPlan, ids: Set<String>): Int =
        use { RegistryCleanup.apply(it, plan, ids) }.also { markDone() }

    private companion object {
        const val PREFS_NAME = "registry_cleanup_084"
        const val PREF_DONE = "done"
    }
}
