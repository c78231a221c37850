/*
 * A decoded evidence row with its event details, null when untyped.
 */
package com.lorvino.evidence

data class EventHistoryRecord(
    val evidence: EvidenceRecord,
    val details: EventDetails?
)
