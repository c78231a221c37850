/*
 * Private holder pairing an id, an optional type and a Long.
 */
package com.lorvino.evidence

internal data class LocalHistoryEvent(
    val id: String,
    val type: String?,
    val at: Long,
)
