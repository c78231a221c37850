/*
 * Holds the header values of an asset history document; version defaults to one.
 */
package com.lorvino.evidence

data class HistoryInfo(
    val revision: Long,
    val registryRevision: Long?,
    val generated: Long,
    val version: Long = 1,
)
