/*
 * Immutable value record of one merge's inserted, updated, skipped, retained and total counts,
 * with metadata that may be null.
 */
package com.lorvino.evidence

data class RegistryMergeReceipt(
    val inserted: Int,
    val updated: Int,
    val skipped: Int,
    val retained: Long,
    val total: Long,
    val metadata: RegistryMetadata?
)
