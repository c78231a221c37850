/*
 * Adapts an SQLiteDatabase to RegistryWriteConnection: transaction wraps a block in one top-level
 * transaction, query copies every row into lists of Long, String or null, and execute runs
 * statements with bound arguments.
 */
package com.lorvino.evidence

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class RegistryWriteStore(
    private val db: SQLiteDatabase,
) : RegistryWriteConnection {
    override fun <T> transaction(action: () -> T): T {
        // Nesting is refused, so the commit or rollback covers exactly this block.
        check(!db.inTransaction()) { "Registr vyžaduje vlastní transakci." }
        db.beginTransaction()
        try {
            val value = action()
            // Skipped when action throws, so endTransaction then rolls everything back.
            db.setTransactionSuccessful()
            return value
        } finally {
            db.endTransaction()
        }
    }

    override fun query(sql: String, args: List<String>): List<List<Any?>> =
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add((0 until cursor.columnCount).map { column ->
                        when (cursor.getType(column)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(column)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(column)
                            else -> error("Nečekaný typ pole registru.")
                        }
                    })
                }
            }
        }

    override fun execute(sql: String, args: List<Any?>) = db.execSQL(sql, args.toTypedArray())
}
