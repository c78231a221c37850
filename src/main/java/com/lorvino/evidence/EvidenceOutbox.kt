/*
 * Splits finished evidence that a SyncJournal does not yet hold into size-limited zip packets and
 * queues them in that journal. enqueue takes a snapshot of the local database and drops rows whose
 * ids the journal already lists as sent or pending. It then repeatedly builds a CSV archive from a
 * batch, shrinking the batch until fits accepts it. Each accepted packet is appended to
 * journal.pending and saved before the next batch is built, so a later failure leaves earlier
 * packets queued. Rows are positional lists: column 0 is the id, and record column 22 is the
 * owning session id.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream

internal object EvidenceOutbox {
    fun enqueue(context: Context, journal: SyncJournal) {
        // Only FINISHED sessions come back, plus records that are unlinked or belong to one of
        // them, so every session id in a record resolves in sessionMap below.
        val terminal = snapshot(context)
        val acknowledged = journal.records + journal.pending.flatMap { it.records }
        val acknowledgedSessions = journal.sessions + journal.pending.flatMap { it.sessions }
        var records = terminal.records.filter { it[0] as String !in acknowledged }
        var sessions = terminal.sessions.filter { it[0] as String !in acknowledgedSessions }
        val sessionMap = terminal.sessions.associateBy { it[0] as String }
        while (records.isNotEmpty() || sessions.isNotEmpty()) {
            var recordsLimit = minOf(100, records.size)
            var sessionsLimit = minOf(50, sessions.size)
            while (true) {
                val candidateRecords = records.take(recordsLimit)
                val inventoryIds = candidateRecords.mapNotNull { it[22] as String? }.distinct()
                // Sessions referenced by the chosen records are added even beyond sessionsLimit or
                // when it is 0, so a record never travels without its session; distinctBy removes
                // those already in the batch.
                val candidateSessions = (sessions.take(sessionsLimit) + inventoryIds.map { checkNotNull(sessionMap[it]) }).distinctBy { it[0] }
                val bytes = archive(candidateRecords, candidateSessions)
                if (fits(bytes)) {
                    val packetId = UUID.randomUUID().toString().replace("-", "")
                    val packet = SyncPacket(packetId, syncSha(bytes), bytes, candidateRecords.map { it[0] as String }, candidateSessions.map { it[0] as String })
                    journal.pending += packet
                    // Saving after each packet persists progress before the next archive is built.
                    journal.save()
                    records = records.drop(recordsLimit)
                    // Removes every session the packet carried, including ones pulled in by
                    // records, so none is sent twice.
                    sessions = sessions.filterNot { it[0] as String in packet.sessions.toSet() }
                    break
                }
                // Packet too large: halve the bigger batch until a single row still does not fit.
                if (recordsLimit + sessionsLimit <= 1) error("Jedna zásilka překračuje limit serveru. Data zůstala v telefonu.")
                // Halves the larger limit, or records on a tie: for example, 100 and 50 become 50
                // and 50, then 25 and 50. When both limits are 1, the session limit drops to 0, so
                // a single record is tried with only its linked sessions.
                if (recordsLimit >= sessionsLimit && recordsLimit > 1) recordsLimit /= 2 else if (sessionsLimit > 1) sessionsLimit /= 2 else {
                    if (recordsLimit <= 0 || sessionsLimit <= 0) error("Zásilku nelze bezpečně rozdělit.")
                    sessionsLimit = 0
                }
            }
        }
    }

    private data class Snapshot(val records: List<List<Any?>>, val sessions: List<List<Any?>>)

    private fun snapshot(context: Context): Snapshot {
        val path = File(context.noBackupFilesDir, DatabaseSchema.FILE_NAME)
        check(path.isFile)
        /**
         * The error handler throws, so a corrupt database raises an exception rather than getting
         * the default handling.
         */
        val db = SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.OPEN_READWRITE) { throw SQLiteDatabaseCorruptException("Databáze je poškozena.") }
        try {
            check(db.version == DatabaseSchema.VERSION)
            // Both queries run in one transaction, so sessions and records come from one
            // consistent view.
            db.beginTransactionNonExclusive()
            try {
                val sessions = read(db, CsvExport.sessionSql, CsvExport.sessionColumns)
                val records = read(db, CsvExport.evidenceSql, CsvExport.evidenceColumns)
                val sessionIds = sessions.map { it[0] as String }.toSet()
                check(records.all { it[22] == null || it[22] in sessionIds }) { "Chybí vazba na inventuru." }
                val finished = sessions.filter { it[5] == "FINISHED" }
                val finishedIds = finished.map { it[0] as String }.toSet()
                return Snapshot(records.filter { it[22] == null || it[22] in finishedIds }, finished).also { db.setTransactionSuccessful() }
            } finally { db.endTransaction() }
        } finally { db.close() }
    }

    private fun read(db: SQLiteDatabase, sql: String, columns: List<String>): List<List<Any?>> = db.rawQuery(sql, null).use { cursor ->
        check(cursor.columnNames.toList() == columns)
        // Each cell becomes null, Long, Double or String according to its SQLite type; a blob cell
        // fails.
        buildList { while (cursor.moveToNext()) add(columns.indices.map { i -> when (cursor.getType(i)) { Cursor.FIELD_TYPE_NULL -> null; Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i); Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i); Cursor.FIELD_TYPE_STRING -> cursor.getString(i); else -> error("Nepodporovaný typ evidence.") } }) }
    }

    private fun archive(records: List<List<Any?>>, sessions: List<List<Any?>>): ByteArray {
        val output = ByteArrayOutputStream()
        // The exporter's query callback is served from the given lists instead of the database,
        // and any other statement fails.
        CsvExport.archive(output) { sql, _, write -> (if (sql == CsvExport.evidenceSql) records else { check(sql == CsvExport.sessionSql) { "Neznámý exportní kontrakt." }; sessions }).forEach { row -> row.forEach { if (it is String) check(it.length <= 65536) { "Překročen limit CSV pole." } }; write(row) } }
        return output.toByteArray()
    }

    // Accepts only a non-empty archive up to 1 MiB holding exactly the two CSV entries, each at most 8 MiB unpacked.
    private fun fits(bytes: ByteArray): Boolean {
        if (bytes.size !in 1..1048576) return false
        ZipInputStream(bytes.inputStream()).use { zip ->
            val names = mutableSetOf<String>(); val buffer = ByteArray(8192)
            while (true) {
                val entry = zip.nextEntry ?: break
                // Duplicate entry names or a wrong set of names throw instead of returning false,
                // so enqueue stops instead of shrinking the batch.
                check(names.add(entry.name))
                var size = 0L
                // Counts unpacked bytes per entry in 8 KiB reads and rejects the archive as soon
                // as one entry passes 8 MiB.
                while (true) { val read = zip.read(buffer); if (read < 0) break; size += read; if (size > 8L * 1024L * 1024L) return false }
                zip.closeEntry()
            }
            check(names == setOf("evidence_records.csv", "inventory_sessions.csv"))
        }
        return true
    }
}
