/*
 * Holds the file name, the schema version checked before every operation, and the probe table.
 * That table allows only id 1, so the insert-or-replace statement always overwrites that single
 * row.
 */
package com.lorvino.evidence

object DatabaseSchema {
    const val FILE_NAME = "hi_ai_evidence.db"
    const val VERSION = 6

    const val CREATE_PROBE = """
        CREATE TABLE engine_probe (
            id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            probe_uuid TEXT NOT NULL CHECK (length(probe_uuid) = 36),
            written_at_ms INTEGER NOT NULL CHECK (written_at_ms > 0)
        )
    """

    const val WRITE_PROBE =
        "INSERT OR REPLACE INTO engine_probe (id, probe_uuid, written_at_ms) VALUES (1, ?, ?)"
    const val READ_PROBE =
        "SELECT probe_uuid, written_at_ms FROM engine_probe WHERE id = 1"
}
