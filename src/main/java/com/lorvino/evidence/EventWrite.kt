/*
 * Column list and values for storing an evidence record with its event type code and note, both in
 * the same order.
 */
package com.lorvino.evidence

object EventWrite {
    val columns = EvidenceWrite.columns + listOf("event_type", "event_note")
    val selectById = "SELECT ${columns.joinToString(", ")} FROM evidence_records " +
        "WHERE record_id = ?"

    fun values(record: EventWriteRecord): List<Any?> =
        EvidenceWrite.values(record.evidence) +
            listOf(record.details.type.code, record.details.note)
}
