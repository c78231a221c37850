/*
 * SQL that adds the event columns with CHECK rules; ADD_NOTE's check refers to event_type, so
 * ADD_TYPE must run first.
 */
package com.lorvino.evidence

object EventSchema {
    const val ADD_TYPE = "ALTER TABLE evidence_records ADD COLUMN event_type TEXT CHECK " +
        "(event_type IS NULL OR event_type IN ('E01','E02','E03','E04','E05','E06','E07','E08','E09'))"
    const val ADD_NOTE = "ALTER TABLE evidence_records ADD COLUMN event_note TEXT CHECK " +
        "(event_note IS NULL OR (event_type IS NOT NULL AND typeof(event_note) = 'text'))"
}
