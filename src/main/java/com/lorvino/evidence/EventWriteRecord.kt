/*
 * An evidence record paired with required event details, for writing.
 */
package com.lorvino.evidence

data class EventWriteRecord(
    val evidence: EvidenceRecord,
    val details: EventDetails
) {
    val recordId: String
        get() = evidence.recordId
}
