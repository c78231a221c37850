/*
 * Builds a query for one record, left-joined to its inventory session, and decodes the resulting
 * row into an EvidenceDetail. The decode step checks that any linked session matches the record's
 * event type, operator and app instance.
 */
package com.lorvino.evidence

internal object EvidenceDetailRead {
    val columns: List<String> = CsvExport.evidenceColumns
    val resultColumns: List<String> = (columns + listOf(
        "session_status", "session_operator", "session_instance"))

    fun query(id: String): EvidenceQuery {
        require(OperatorValidation.isInstanceId(id)) { "Neplatné UUID záznamu." }
        // inventory_session_id must be the last evidence column, after the history columns, so
        // that decode can pass the prefix straight to EventHistoryRead.
        check(columns == EventHistoryRead.columns + "inventory_session_id")
        // The aliases keep each result name equal to its column name, so none clash with the
        // session columns.
        val evidenceColumns = columns.joinToString(", ") { "e.$it AS $it" }
        return EvidenceQuery("SELECT $evidenceColumns, s.inventory_status AS session_status, " +
            "s.operator_id AS session_operator, s.app_instance_id AS session_instance " +
            "FROM evidence_records e LEFT JOIN inventory_sessions s " +
            "ON e.inventory_session_id = s.inventory_session_id WHERE e.record_id = ?",
            listOf(id), 0)
    }

    fun decode(row: List<Any?>): EvidenceDetail {
        require(row.size == resultColumns.size)
        val evidenceRow = row.take(columns.size)
        val record = EventHistoryRead.decode(evidenceRow.take(EventHistoryRead.columns.size))
        val sessionId = evidenceRow[22] as String?
        val inventoryStatus = when (sessionId) {
            null -> {
                // Without a session, the LEFT JOIN leaves all three session columns null.
                row.drop(columns.size).forEach { check(it == null) }
                null
            }
            else -> {
                check(OperatorValidation.isInstanceId(sessionId))
                // Only E07 events may carry a session, and that session's operator and instance
                // must equal the record's. valueOf throws on any unknown status text.
                check(record.details?.type == EvidenceEventType.E07)
                check(row[24] == record.evidence.operatorId &&
                    row[25] == record.evidence.appInstanceId) {
                    "Nesouhlasí identita inventurní relace."
                }
                InventoryStatus.valueOf(row[23] as String)
            }
        }
        return EvidenceDetail(evidenceRow, record, inventoryStatus)
    }
}
