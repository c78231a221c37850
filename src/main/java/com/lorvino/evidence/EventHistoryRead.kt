/*
 * Turns the latest-evidence query into a history query with two extra event columns, decodes each
 * row with a round-trip check, then cuts the rows into a page.
 */
package com.lorvino.evidence

object EventHistoryRead {
    val columns = EventWrite.columns

    fun query(page: Int): EvidenceQuery {
        val base = EvidenceRead.query(EvidenceFilter.Latest, page)
        val expected = "SELECT ${EvidenceWrite.columns.joinToString(", ")} FROM evidence_records"
        // The swap below needs the base query to open with exactly the evidence column list;
        // everything after it, such as filtering or paging clauses, is kept as is.
        check(base.sql.startsWith(expected))
        return base.copy(
            sql = "SELECT ${columns.joinToString(", ")} FROM evidence_records${base.sql.removePrefix(expected)}"
        )
    }

    fun decode(values: List<Any?>): EventHistoryRecord {
        require(values.size == columns.size)
        val evidence = EvidenceRead.decode(values.take(EvidenceWrite.columns.size))
        // event_type and event_note follow the evidence columns
        val typeCode = values[20] as String?
        val note = values[21] as String?
        val details = if (typeCode == null) {
            require(note == null) { "Poznámka bez typu události." }
            null
        } else {
            EventDetails(EvidenceEventType.fromCode(typeCode), note)
        }
        val saved = details?.let {
            EventWrite.values(EventWriteRecord(evidence, it))
        } ?: (EvidenceWrite.values(evidence) + listOf(null, null))
        // Re-encoding the decoded record must reproduce the raw row exactly, so any value that
        // decoding would drop or alter fails here.
        check(saved == values) { "Uložená událost neodpovídá datovému modelu." }
        return EventHistoryRecord(evidence, details)
    }

    // One row beyond the page size signals a following page
    fun page(rows: List<EventHistoryRecord>): EventHistoryPage {
        // Eleven rows give ten records and hasNext true; ten or fewer give hasNext false.
        require(rows.size <= EvidenceRead.PAGE_SIZE + 1)
        return EventHistoryPage(rows.take(EvidenceRead.PAGE_SIZE), rows.size > EvidenceRead.PAGE_SIZE)
    }
}
