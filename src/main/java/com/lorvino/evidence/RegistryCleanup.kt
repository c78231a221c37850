/*
 * Finds and removes a fixed ten-asset test registry, along with the inventory sessions and
 * evidence records made only against it. read accepts the registry only if it equals the fixture
 * exactly. It then collects sessions of the current revision whose records all match the fixture,
 * and flags any other open session. preview runs read in a transaction. apply re-reads in its own
 * transaction and requires the result to equal the previewed plan. Only then does it delete the
 * selected sessions, every fixture asset and the metadata row.
 */
package com.lorvino.evidence

internal object RegistryCleanup {
    /**
     * Serials get zero-padded suffixes 01 through 10, so the fixture holds ten keys sharing one
     * GTIN and one date.
     */
    private val fixture = (1..10).map {
        RegistryAsset(RegistryKey(RegistryTestBatch.GTIN, "250543-1-10/" + it.toString().padStart(2, '0')), RegistryTestBatch.DATE)
    }
    private val serials = fixture.map { it.key.serialNumber }.toSet()

    private fun read(db: RegistryWriteConnection): CleanupPlan? {
        val state = RegistryRead.readAll(object : RegistryReadConnection {
            override fun query(sql: String, args: List<String>) = db.query(sql, args)
        })
        if (state is RegistryReadResult.Error) error(state.reason)
        // A registry that is not ready, or that differs in any asset, yields null, and apply then
        // refuses to run.
        if (state !is RegistryReadResult.Ready || state.value != fixture) return null
        val rows = db.query("SELECT * FROM inventory_sessions ORDER BY started_at_ms, inventory_session_id")
        val sessions = rows.mapNotNull {
            // Sessions of another revision are dropped as candidates, but if open they still block
            // cleanup through the flag below.
            if (it[6] != state.metadata.revision) return@mapNotNull null
            val id = it[0] as String
            val records = db.query("SELECT * FROM evidence_records WHERE inventory_session_id=? ORDER BY record_id", listOf(id))
            // A session with no records passes this test and becomes a candidate.
            if (records.all { r -> r[20] == "E07" && r[1] == RegistryTestBatch.GTIN && r[2] in serials && r[4] == RegistryTestBatch.DATE })
                CleanupSession(it, records) else null
        }
        // Any open session outside the cleanup candidates blocks the cleanup.
        return CleanupPlan(state.metadata, sessions, rows.any { row -> row[5] == "OPEN" && sessions.none { it.id == row[0] } })
    }

    fun preview(db: RegistryWriteConnection) = db.transaction { read(db) }

    fun apply(db: RegistryWriteConnection, expected: CleanupPlan, selected: Set<String>) = db.transaction {
        val current = read(db) ?: error("Testovací registr již neodpovídá.")
        if (current != expected) error("Data se změnila. Otevři kontrolu znovu.")
        // Every selected id must be a current candidate, otherwise check throws before anything is
        // deleted.
        check(selected.all { id -> current.sessions.any { it.id == id } })
        if (current.otherOpen || current.sessions.any { it.status == "OPEN" && it.id !in selected })
            error("Nejdříve ukonči nebo označ otevřenou testovací inventuru.")
        var removed = 0
        current.sessions.filter { it.id in selected }.forEach { session ->
            db.execute("DELETE FROM evidence_records WHERE inventory_session_id=? AND event_type='E07'", listOf(session.id))
            // Each delete is re-queried, so any leftover row throws instead of letting cleanup
            // continue.
            check(db.query("SELECT record_id FROM evidence_records WHERE inventory_session_id=?", listOf(session.id)).isEmpty())
            db.execute("DELETE FROM inventory_sessions WHERE inventory_session_id=?", listOf(session.id))
            check(db.query("SELECT inventory_session_id FROM inventory_sessions WHERE inventory_session_id=?", listOf(session.id)).isEmpty())
            removed += session.records.size
        }
        fixture.forEach {
            db.execute("DELETE FROM master_registry WHERE gtin=? AND serial_number=?", listOf(it.key.gtin, it.key.serialNumber))
        }
        db.execute("DELETE FROM registry_metadata WHERE id=1", emptyList())
        // Cleanup is accepted only if the registry and metadata tables end empty and no
        // foreign-key violations remain.
        check(db.query("SELECT COUNT(*) FROM master_registry").single().single() == 0L &&
            db.query("SELECT COUNT(*) FROM registry_metadata").single().single() == 0L &&
            db.query("PRAGMA foreign_key_check").isEmpty()
        )
        removed
    }
}
