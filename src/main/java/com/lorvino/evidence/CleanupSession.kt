/*
 * Wraps a raw session row and its records, reading id, start time and status from fixed column
 * positions.
 */
package com.lorvino.evidence

internal data class CleanupSession(val row: List<Any?>, val records: List<List<Any?>>) {
    val id: String get() = row[0] as String
    val started: Long get() = row[3] as Long
    val status: String get() = row[5] as String
}
