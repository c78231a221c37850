/*
 * Writes two database tables as semicolon-separated CSV files into one ZIP archive. For each
 * table, archiveTable starts an entry and writes a byte order mark and a header row. It then hands
 * the SQL to the caller's read function, whose visitor writes and counts each row. The SELECT text
 * is built from the same column lists used for the headers, so header order matches value order.
 */
package com.lorvino.evidence

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object CsvExport {
    val evidenceColumns = listOf(
        "record_id","gtin","serial_number","production_date_raw","production_date_iso","raw_text",
        "raw_hex","scanned_at_ms","scan_time_zone_id","operator_id","operator_first_name",
        "operator_last_name","app_instance_id","location_status","latitude","longitude","accuracy_m",
        "location_at_ms","location_provider","precise_permission","event_type","event_note",
        "inventory_session_id"
    )

    val sessionColumns = listOf(
        "inventory_session_id","operator_id","app_instance_id","started_at_ms","finished_at_ms",
        "inventory_status","registry_revision","inventory_note","location_status","latitude",
        "longitude","accuracy_m","location_at_ms","location_provider","precise_permission"
    )

    val evidenceSql =
        "SELECT ${evidenceColumns.joinToString(",")} FROM evidence_records " +
            "ORDER BY scanned_at_ms, record_id"

    val sessionSql =
        "SELECT ${sessionColumns.joinToString(",")} FROM inventory_sessions " +
            "ORDER BY started_at_ms, inventory_session_id"

    // Strings are quoted with embedded quotes doubled; only numbers and null are otherwise allowed.
    fun field(value: Any?): String = when (value) {
        // Null becomes an empty field, which stays distinct from an empty string written as a
        // quoted pair, and a"b becomes "a""b".
        null -> ""
        is String -> "\"" + value.replace("\"", "\"\"") + "\""
        is Long, is Int, is Double, is Float -> value.toString()
        else -> error("Nepodporovaný typ CSV.")
    }

    fun row(writer: Writer, values: List<Any?>) {
        // Line breaks inside a string stay within its quotes, so one record can span several
        // physical lines.
        writer.write(values.joinToString(";") { field(it) })
        writer.write("\r\n")
    }

    data class Counts(val evidence: Long, val sessions: Long)

    fun archive(
        output: OutputStream,
        read: (sql: String, columns: List<String>, visitor: (List<Any?>) -> Unit) -> Unit,
    ): Counts = ZipOutputStream(output).use { zip ->
        val evidence = archiveTable(zip, read, "evidence_records.csv", evidenceSql, evidenceColumns)
        /**
         * Entries are written one after the other, and use closes the ZipOutputStream and with it
         * the caller's stream.
         */
        val sessions = archiveTable(zip, read, "inventory_sessions.csv", sessionSql, sessionColumns)
        Counts(evidence, sessions)
    }

    private fun archiveTable(
        zip: ZipOutputStream,
        read: (sql: String, columns: List<String>, visitor: (List<Any?>) -> Unit) -> Unit,
        name: String,
        sql: String,
        columns: List<String>,
    ): Long {
        zip.putNextEntry(ZipEntry(name))
        val writer = OutputStreamWriter(zip, Charsets.UTF_8)
        // Byte order mark
        writer.write("\uFEFF")
        row(writer, columns)
        var count = 0L
        // A row whose size differs from the column count fails the check with
        // IllegalStateException and aborts the whole archive.
        read(sql, columns) { values ->
            check(values.size == columns.size)
            row(writer, values)
            count += 1
        }
        // The writer is never closed, since that would close the zip. The flush pushes buffered
        // characters out before closeEntry.
        writer.flush()
        zip.closeEntry()
        return count
    }
}
