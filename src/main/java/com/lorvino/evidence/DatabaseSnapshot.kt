/*
 * Schema and SQLite versions, the current probe or null, and the evidence row count.
 */
package com.lorvino.evidence

data class DatabaseSnapshot(
    val schemaVersion: Int,
    val sqliteVersion: String,
    val probe: DatabaseProbe?,
    val evidenceCount: Long
)
