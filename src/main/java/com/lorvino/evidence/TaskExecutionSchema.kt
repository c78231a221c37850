/*
 * Defines the SQLite tables, index and trigger that hold task runs, the items each run expects and
 * the scans observed during it. Expected and observed rows hang off a run by plan_id, and observed
 * rows may also point at one evidence record. The trigger checks every observation against its run
 * and that record before it is stored. `statements` returns the DDL in the order it must run.
 */
package com.lorvino.evidence

object TaskExecutionSchema {
    /**
     * A run has a session only when its kind is INVENTURA. `finished_at_ms` is null exactly while
     * ACTIVE, and otherwise it may not precede the start, so a start of 1000 with a finish of 900
     * is rejected.
     */
    const val RUNS = """
        CREATE TABLE task_runs (
            plan_id TEXT PRIMARY KEY NOT NULL CHECK(length(plan_id)=36),
            plan_revision INTEGER NOT NULL CHECK(plan_revision>0),
            operator_id TEXT NOT NULL,
            app_instance_id TEXT NOT NULL CHECK(length(app_instance_id)=36),
            kind TEXT NOT NULL CHECK(kind IN ('INVENTURA','BTK','SERVIS')),
            status TEXT NOT NULL CHECK(status IN ('ACTIVE','FINISHED','CANCELLED')),
            inventory_session_id TEXT UNIQUE REFERENCES inventory_sessions(inventory_session_id) ON DELETE RESTRICT,
            started_at_ms INTEGER NOT NULL CHECK(started_at_ms>0),
            finished_at_ms INTEGER,
            note TEXT NOT NULL DEFAULT '',
            CHECK((kind='INVENTURA')=(inventory_session_id IS NOT NULL)),
            CHECK((status='ACTIVE' AND finished_at_ms IS NULL) OR
                  (status<>'ACTIVE' AND finished_at_ms IS NOT NULL AND finished_at_ms>=started_at_ms))
        )
    """
    /**
     * The composite key rejects a repeated gtin/serial pair within one plan.
     */
    const val EXPECTED = """
        CREATE TABLE task_expected (
            plan_id TEXT NOT NULL REFERENCES task_runs(plan_id) ON DELETE RESTRICT,
            gtin TEXT NOT NULL,
            serial_number TEXT NOT NULL,
            PRIMARY KEY(plan_id,gtin,serial_number)
        )
    """
    /**
     * Each item is observed once per plan. Because record_id is UNIQUE, one evidence record backs
     * at most one observation.
     */
    const val OBSERVED = """
        CREATE TABLE task_observed (
            plan_id TEXT NOT NULL REFERENCES task_runs(plan_id) ON DELETE RESTRICT,
            gtin TEXT NOT NULL,
            serial_number TEXT NOT NULL,
            record_id TEXT UNIQUE REFERENCES evidence_records(record_id) ON DELETE RESTRICT,
            raw_text TEXT NOT NULL,
            raw_hex TEXT,
            scanned_at_ms INTEGER NOT NULL CHECK(scanned_at_ms>0),
            scan_time_zone_id TEXT NOT NULL,
            observation_note TEXT NOT NULL,
            PRIMARY KEY(plan_id,gtin,serial_number)
        )
    """
    /**
     * This partial index allows at most one ACTIVE run per app instance, while finished or
     * cancelled runs are unlimited.
     */
    const val ONE_ACTIVE = "CREATE UNIQUE INDEX task_one_active ON task_runs(app_instance_id) WHERE status='ACTIVE'"
    /**
     * Aborts unless the run is ACTIVE and either an INVENTURA observation has no record, or the
     * record matches the item, operator, instance, scan time and the kind's event code. `IS` lets
     * two null sessions match.
     */
    const val OBSERVED_GUARD = """
        CREATE TRIGGER task_observed_guard BEFORE INSERT ON task_observed
        WHEN NOT EXISTS (
            SELECT 1 FROM task_runs r WHERE r.plan_id=NEW.plan_id AND r.status='ACTIVE' AND
            ((NEW.record_id IS NULL AND r.kind='INVENTURA') OR
            EXISTS (SELECT 1 FROM evidence_records e WHERE e.record_id=NEW.record_id
                AND e.gtin=NEW.gtin AND e.serial_number=NEW.serial_number
                AND e.operator_id=r.operator_id AND e.app_instance_id=r.app_instance_id
                AND e.scanned_at_ms=NEW.scanned_at_ms
                AND e.event_type=CASE r.kind WHEN 'INVENTURA' THEN 'E07' WHEN 'BTK' THEN 'E06' ELSE 'E05' END
                AND e.inventory_session_id IS r.inventory_session_id)))
        BEGIN SELECT RAISE(ABORT,'TASK_RESULT_LINK'); END
    """
    /**
     * Tables come before the index and trigger, and task_runs comes before the tables that
     * reference it.
     */
    val statements: List<String> get() = listOf(RUNS, EXPECTED, OBSERVED, ONE_ACTIVE, OBSERVED_GUARD)
}
