/*
 * Tracks the execution of an approved task plan for one operator on one app instance: starting a
 * run, capturing scanned items, editing the note and closing the run. Every operation goes through
 * withPlan, which runs it inside a database transaction with the operator check. Operations that
 * change data are also wrapped in changed, which increments the shared changes counter. read
 * rebuilds a TaskExecutionView from task_runs, task_expected and task_observed and cross-checks
 * them against the plan and, for runs with an inventory session, against evidence_records.
 * Operations that change data call read before writing and again after writing, so each one
 * returns a view of what was just stored, and any failed check throws inside the transaction
 * block.
 */
package com.lorvino.evidence

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class TaskExecutionStore(
    context: Context
) {
    /**
     * The stores are built on the application context rather than the passed one, so this object
     * does not keep a caller's short-lived context alive.
     */
    private val app = context.applicationContext
    private val tasks = TaskStore(app)
    private val operators = OperatorStore(app)
    private val inventory = InventoryStore(app)

    /**
     * Every bound argument passes through here as a String, so only text parameters go through
     * this helper; numeric values are written through database.execute lists instead.
     */
    private fun rows(
        database: InventoryConnection,
        sql: String,
        vararg args: String
    ): List<List<Any?>> = database.query(sql, args.toList())

    // Runs the action in a transaction, but only while the loaded operator profile is still the one that opened the plan.
    private fun <T> withPlan(
        planId: String,
        operator: OperatorProfile,
        needsPermission: Boolean,
        action: (InventoryConnection, TaskPlan, OperatorProfile) -> T
    ): T = tasks.withPlan(planId, operator.fields.operatorId) { plan ->
        fun execute(authorized: OperatorProfile): T {
            // A profile that compares unequal to the one the caller opened the plan with throws
            // before any database work is done.
            check(authorized == operator) { "Profil se změnil. Otevři úkol znovu." }
            return inventory.withConnection { database ->
                database.transaction {
                    action(database, plan, authorized)
                }
            }
        }
        // With needsPermission, the operator id, app instance id, the plan kind's event and
        // execute are handed to operators.withPermission. Otherwise the currently loaded profile
        // is passed straight to execute, and a missing profile throws.
        if (needsPermission) {
            operators.withPermission(operator.fields.operatorId, operator.appInstanceId, plan.kind.event, ::execute)
        } else {
            execute(operators.load() ?: error("Chybí profil."))
        }
    }

    private fun read(
        database: InventoryConnection,
        plan: TaskPlan,
        operator: OperatorProfile
    ): TaskExecutionView {
        // No row means the plan has not been started.
        val row = rows(
            database,
            "SELECT plan_revision,status,inventory_session_id,started_at_ms,finished_at_ms,note,operator_id,app_instance_id,kind FROM task_runs WHERE plan_id=?",
            plan.id
        ).singleOrNull()
        // An unstarted plan yields its own items as the expected set, no observations, no run and
        // no location.
        if (row == null) {
            return TaskExecutionView(plan, null, plan.items.toSet(), emptyList(), null)
        }
        // Indices 6 to 8 follow the SELECT column order; the stored run must belong to this
        // operator id, this app instance and this plan kind.
        check(
            row[6] == operator.fields.operatorId &&
                row[7] == operator.appInstanceId &&
                row[8] == plan.kind.name
        )
        // Columns 0 to 5 are cast directly, so a NULL started_at_ms or note would fail the cast.
        val run = TaskRun(
            revision = row[0] as Long,
            status = RunState.valueOf(row[1] as String),
            sessionId = row[2] as String?,
            startedAt = row[3] as Long,
            finishedAt = row[4] as Long?,
            note = row[5] as String
        )
        // A run can never record a plan revision newer than the plan it is read against.
        check(run.revision <= plan.revision)
        val expected = rows(
            database,
            "SELECT gtin,serial_number FROM task_expected WHERE plan_id=?",
            plan.id
        ).map { RegistryKey(it[0] as String, it[1] as String) }.toSet()
        // The expected items snapshotted at start must still match the plan. They are compared as
        // sets, so item order and duplicates are ignored.
        check(expected == plan.items.toSet()) { "Změna obsahu schváleného plánu." }
        // Ordering by gtin, then serial_number, keeps the observation list stable between reads.
        // recordId is null for inventory scans that were not found in the registry.
        val observed = rows(
            database,
            "SELECT gtin,serial_number,record_id FROM task_observed WHERE plan_id=? ORDER BY gtin,serial_number",
            plan.id
        ).map {
            TaskObservation(
                RegistryKey(it[0] as String, it[1] as String),
                it[2] as String?
            )
        }
        // A location is shown only for an active run with a session, and the resumed open
        // inventory must be that same session.
        val location = if (run.sessionId != null && run.status == RunState.ACTIVE) {
            val progress = InventoryOperations.resume(database, operator) ?: error("Chybí otevřená inventura.")
            check(progress.session.sessionId == run.sessionId)
            progress.session.location
        } else {
            null
        }
        // Record ids in the session must equal the observation record ids exactly. For example,
        // session records {A,B} with observations carrying only {A} fail this check.
        if (run.sessionId != null) {
            val recordIds = rows(
                database,
                "SELECT record_id FROM evidence_records WHERE inventory_session_id=?",
                run.sessionId
            ).map { it.single() as String }.toSet()
            val observedIds = observed.mapNotNull { it.recordId }.toSet()
            check(recordIds == observedIds) { "Nesoulad inventurních vazeb." }
        }
        return TaskExecutionView(plan, run, expected, observed, location)
    }

    /**
     * Reading needs no permission and does not bump the change counter.
     */
    fun view(id: String, operator: OperatorProfile): TaskExecutionView =
        withPlan(id, operator, false, ::read)

    /**
     * Reads outside withPlan and outside a transaction. If plan_id rows repeat, associate keeps
     * the last one.
     */
    fun states(operator: OperatorProfile): Map<String, RunState> = inventory.withConnection { database ->
        rows(
            database,
            "SELECT plan_id,status FROM task_runs WHERE operator_id=? AND app_instance_id=?",
            operator.fields.operatorId,
            operator.appInstanceId
        ).associate { it[0] as String to RunState.valueOf(it[1] as String) }
    }

    /**
     * The checks run in a fixed order: a cancelled plan fails first, then an unstarted run, then a
     * closed run.
     */
    private fun active(view: TaskExecutionView): TaskRun {
        check(view.plan.status == TaskStatus.APPROVED) { "Plán byl zrušen." }
        val run = view.run ?: error("Úkol není zahájen.")
        check(run.status == RunState.ACTIVE) { "Úkol je uzavřen." }
        return run
    }

    // Bumps the shared change counter so observers reload.
    private fun <T> changed(value: T): T {
        // The lock keeps concurrent increments from reading the same value. changed runs only
        // after withPlan has returned without throwing.
        synchronized(changes) {
            changes.value = changes.value + 1L
        }
        return value
    }

    /**
     * Starting an already started plan returns the existing run, whatever its status, and still
     * bumps the counter.
     */
    fun start(id: String, operator: OperatorProfile): TaskExecutionView = changed(withPlan(id, operator, true) { database, plan, authorized ->
        val before = read(database, plan, authorized)
        check(plan.status == TaskStatus.APPROVED) { "Plán není aktivní." }
        if (before.run != null) return@withPlan before
        // Only one ACTIVE run is allowed per app instance, across all plans.
        val otherActive = rows(
            database,
            "SELECT plan_id FROM task_runs WHERE app_instance_id=? AND status='ACTIVE'",
            authorized.appInstanceId
        )
        check(otherActive.isEmpty()) { "Nejdříve dokonči jiný rozpracovaný úkol." }
        val now = System.currentTimeMillis()
        // Inventory plans refuse to start while a standalone inventory is open, then open their
        // own session and store its id.
        val inventorySession = if (plan.kind == TaskKind.INVENTURA) {
            check(InventoryOperations.resume(database, authorized) == null) { "Nejdříve dokonči samostatnou inventuru." }
            InventoryOperations.start(database, authorized, now).session.sessionId
        } else {
            null
        }
        // operator_id comes from the plan while app_instance_id comes from the profile. The read
        // at the end checks operator_id against the profile, so a mismatch fails there.
        database.execute(
            "INSERT INTO task_runs(plan_id,plan_revision,operator_id,app_instance_id,kind,status,inventory_session_id,started_at_ms) VALUES(?,?,?,?,?,'ACTIVE',?,?)",
            listOf(plan.id, plan.revision, plan.operatorId, authorized.appInstanceId, plan.kind.name, inventorySession, now)
        )
        // These rows are the snapshot that read compares against the plan's items.
        plan.items.forEach { key ->
            database.execute(
                "INSERT INTO task_expected(plan_id,gtin,serial_number) VALUES(?,?,?)",
                listOf(plan.id, key.gtin, key.serialNumber)
            )
        }
        val view = read(database, plan, authorized)
        check(view.run?.status == RunState.ACTIVE)
        view
    })

    /**
     * Only runs with an inventory session can change location; other kinds have a null sessionId
     * and throw.
     */
    fun location(id: String, operator: OperatorProfile, location: EvidenceLocation): TaskExecutionView =
        changed(withPlan(id, operator, true) { database, plan, authorized ->
            val run = active(read(database, plan, authorized))
            InventoryOperations.setLocation(database, authorized, checkNotNull(run.sessionId), location)
            read(database, plan, authorized)
        })

    fun capture(
        id: String,
        operator: OperatorProfile,
        input: InventoryCapture,
        note: String,
        location: EvidenceLocation?,
        outcome: String? = null
    ): TaskCaptureReceipt = changed(withPlan(id, operator, true) { database, plan, authorized ->
        val before = read(database, plan, authorized)
        val run = active(before)
        // Any parse result other than Success is rejected.
        val identity = (Gs1Parser.parse(input.raw) as? Gs1Parser.Result.Success)?.identity
            ?: error("Neplatný GS1 kód.")
        val key = RegistryKey(identity.gtin, identity.serialNumber)
        // Scanning the same key again writes nothing and returns the earlier view with a notice.
        // The counter is still bumped.
        if (before.observed.any { it.key == key }) {
            return@withPlan TaskCaptureReceipt(before, "JIŽ EVIDOVÁNO – ${key.serialNumber}")
        }
        // For inventory plans the scan is delegated. SAVED looks up the new record id by session,
        // gtin and serial; NOT_FOUND keeps a null record id; any other status throws.
        val recordId = if (plan.kind == TaskKind.INVENTURA) {
            val sessionId = checkNotNull(run.sessionId)
            val receipt = InventoryOperations.scan(database, authorized, sessionId, input, note)
            when (receipt.status) {
                InventoryScanStatus.SAVED -> rows(
                    database,
                    "SELECT record_id FROM evidence_records WHERE inventory_session_id=? AND gtin=? AND serial_number=?",
                    sessionId,
                    key.gtin,
                    key.serialNumber
                ).single().single() as String

                InventoryScanStatus.NOT_FOUND -> null
                else -> error("Inventurní zápis nepotvrzen: ${receipt.status}")
            }
        } else {
            // For other kinds the key must be in the plan, a note is required, and the outcome
            // must match the kind. For example, BTK with "REPAIRED" or with the default null
            // outcome fails.
            check(key in before.expected) { "Lůžko není v tomto pracovním plánu." }
            check(note.isNotBlank()) { "Zapiš skutečný výsledek práce." }
            val allowed = if (plan.kind == TaskKind.BTK) {
                setOf("PASS", "FAIL")
            } else {
                setOf("REPAIRED", "UNRESOLVED")
            }
            check(outcome in allowed) { "Vyber skutečný výsledek." }
            val record = EvidenceRecord.create(
                identity,
                input.hex,
                input.time,
                input.zone,
                authorized,
                checkNotNull(location)
            )
            val details = EventDetails(plan.kind.event, "RESULT=$outcome")
            val written = EventWriteRecord(record, details)
            val columns = EventWrite.columns
            val values = EventWrite.values(written)
            // Column names and placeholders come from the same list, so the placeholder count
            // always matches the values.
            database.execute(
                "INSERT INTO evidence_records (${columns.joinToString(",")}) VALUES (${columns.joinToString(",") { "?" }})",
                values
            )
            // The stored row, read back by id, must equal the written values exactly.
            check(rows(database, EventWrite.selectById, written.recordId).single() == values) { "Zápis události nepotvrzen." }
            written.recordId
        }
        // An observation is written for every kind, including inventory scans that were not found,
        // linking any record id.
        database.execute(
            "INSERT INTO task_observed(plan_id,gtin,serial_number,record_id,raw_text,raw_hex,scanned_at_ms,scan_time_zone_id,observation_note) VALUES(?,?,?,?,?,?,?,?,?)",
            listOf(
                plan.id,
                key.gtin,
                key.serialNumber,
                recordId,
                identity.rawText,
                input.hex,
                input.time,
                input.zone,
                note
            )
        )
        val after = read(database, plan, authorized)
        val observation = after.observed.single { it.key == key }
        check(observation.recordId == recordId)
        // Non-inventory captures must add exactly one found item; for example, 3 found before must
        // become 4 after.
        if (plan.kind != TaskKind.INVENTURA) {
            check(recordId != null && key in after.found)
            check(after.found.size == before.found.size + 1)
        }
        // Not-found takes priority, then off-plan; the off-plan case is reachable only for
        // inventory plans, because other kinds were restricted to planned keys.
        val message = when {
            recordId == null -> "NALEZENO MIMO REGISTR – ${key.serialNumber}"
            key !in before.expected -> "ULOŽENO MIMO PLÁN – ${key.serialNumber}"
            plan.kind == TaskKind.SERVIS -> "E05 ULOŽENO – ${key.serialNumber} | ${
                if (outcome == "REPAIRED") {
                    "OPRAVENO"
                } else {
                    "ZÁVADA TRVÁ"
                }
            }"
            plan.kind == TaskKind.BTK -> "E06 ULOŽENO – ${key.serialNumber} | ${
                if (outcome == "PASS") {
                    "VYHOVĚLO"
                } else {
                    "NEVYHOVĚLO"
                }
            }"
            else -> "ULOŽENO – ${key.serialNumber}"
        }
        TaskCaptureReceipt(after, message)
    })

    /**
     * The note can only change while the run is active and the plan is approved; it replaces the
     * previous note.
     */
    fun note(id: String, operator: OperatorProfile, value: String): TaskExecutionView =
        changed(withPlan(id, operator, true) { database, plan, authorized ->
            active(read(database, plan, authorized))
            database.execute("UPDATE task_runs SET note=? WHERE plan_id=?", listOf(value, plan.id))
            read(database, plan, authorized).also {
                check(it.run?.note == value)
            }
        })

    fun finish(
        id: String,
        operator: OperatorProfile,
        note: String,
        cancelled: Boolean = false,
        incompleteReason: String? = null
    ): TaskExecutionView = changed(withPlan(id, operator, !cancelled) { database, plan, authorized ->
        val view = read(database, plan, authorized)
        val run = checkNotNull(view.run)
        // An already closed run is returned unchanged.
        if (run.status != RunState.ACTIVE) return@withPlan view
        // Cancelling requires a cancelled plan; a normal finish requires an approved plan with an
        // active run.
        if (cancelled) {
            check(plan.status == TaskStatus.CANCELLED) { "Plán nebyl zrušen." }
        } else {
            active(view)
        }
        // The closing note depends on whether the plan is inventory, whether any items are missing
        // or unknown, cancellation and the given reason.
        val savedNote = TaskFixPolicy.closingNote(
            note,
            plan.kind == TaskKind.INVENTURA,
            view.missing.isNotEmpty() || view.unknown.isNotEmpty(),
            cancelled,
            incompleteReason
        )
        // If the clock is behind the start time, for example started at 1000 with the clock
        // reading 900, finishedAt becomes 1000.
        val finishedAt = maxOf(System.currentTimeMillis(), run.startedAt)
        // The inventory session is closed with the same time and note as the run.
        run.sessionId?.let { InventoryOperations.finish(database, authorized, it, finishedAt, savedNote) }
        val status = if (cancelled) RunState.CANCELLED else RunState.FINISHED
        database.execute(
            "UPDATE task_runs SET status=?,finished_at_ms=?,note=? WHERE plan_id=?",
            listOf(status.name, finishedAt, savedNote, plan.id)
        )
        // The stored status, time and note must read back exactly as written.
        read(database, plan, authorized).also {
            check(it.run?.status == status && it.run?.finishedAt == finishedAt && it.run?.note == savedNote)
        }
    })

    companion object {
        // One counter shared by every instance, starting at 0; each successful change raises it by
        // 1.
        val changes = MutableStateFlow(0L)
    }
}
