/*
 * Keeps an operator's task plans and their item keys in a SQLite database, lists and reads them
 * per operator, and imports new or revised plans. Every call opens its own database helper through
 * withDb and closes it afterwards. One process-wide lock serialises all reads and writes. Imports
 * first check the operator identity, then write inside a transaction and verify the result by
 * reading it back. Only after that do they bump the shared changes counter.
 */
package com.lorvino.evidence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.MutableStateFlow

class TaskStore(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Cancelled plans sort after all others. Within each group, plans order by planned date, then
     * title, then id, so ties always resolve the same way. The correlated subquery counts each
     * plan's items, giving 0 for a plan with none. TaskKind.valueOf and TaskStatus.valueOf throw
     * if a stored name matches no constant.
     */
    fun list(operatorId: String): List<TaskSummary> = synchronized(lock) {
        withDb { db ->
            db.rawQuery(
                """SELECT p.plan_id, p.revision, p.kind, p.status,
       p.title, p.planned_date,
       (SELECT COUNT(*) FROM task_items i
        WHERE i.plan_id = p.plan_id)
FROM task_plans p
WHERE p.operator_id = ?
ORDER BY CASE WHEN p.status = 'CANCELLED'
              THEN 1 ELSE 0 END,
         p.planned_date, p.title, p.plan_id""",
                arrayOf(operatorId),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            TaskSummary(
                                id = cursor.getString(0),
                                revision = cursor.getLong(1),
                                kind = TaskKind.valueOf(cursor.getString(2)),
                                status = TaskStatus.valueOf(cursor.getString(3)),
                                title = cursor.getString(4),
                                plannedDate = cursor.getString(5),
                                itemCount = cursor.getInt(6),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException both when no plan has this id and when the plan belongs to
     * another operator, so a caller only ever gets its own operator's plan.
     */
    fun detail(id: String, operatorId: String): TaskPlan = synchronized(lock) {
        withDb { db ->
            val plan = readPlan(db, id) ?: error("Plán nebyl nalezen.")
            if (plan.operatorId != operatorId) error("Plán patří jinému pracovníkovi.")
            plan
        }
    }

    /**
     * The action runs while the lock is still held, so no write through any TaskStore can change
     * the plan until it returns. detail takes the same lock again, which JVM monitors allow on the
     * same thread.
     */
    fun <T> withPlan(id: String, operatorId: String, action: (TaskPlan) -> T): T =
        synchronized(lock) { action(detail(id, operatorId)) }

    /**
     * This identity check runs outside the lock and reads the saved profile. The plan is stored
     * only when the plan's operator, the passed operator and the saved profile all name the same
     * operator, and the passed app instance matches the saved one.
     */
    fun importPlan(plan: TaskPlan, operator: OperatorProfile): TaskImportResult {
        val profile = OperatorStore(appContext).load() ?: error("Pracovník není nastaven.")
        if (
            profile.fields.operatorId != plan.operatorId ||
            profile.fields.operatorId != operator.fields.operatorId ||
            profile.appInstanceId != operator.appInstanceId
        ) error("Identita pracovníka nesouhlasí.")
        return persist(plan)
    }

    private fun persist(plan: TaskPlan): TaskImportResult = synchronized(lock) {
        val result = withDb { db ->
            db.beginTransaction()
            try {
                // decideTaskImport compares the stored plan, or null when none exists, with the
                // incoming one and picks which write to perform.
                val result = decideTaskImport(readPlan(db, plan.id), plan)
                when (result) {
                    TaskImportResult.INSERTED -> insertPlan(db, plan)
                    TaskImportResult.UPDATED -> updatePlan(db, plan)
                    TaskImportResult.UNCHANGED -> Unit
                }
                // The re-read inside the transaction is compared using TaskPlan's equals.
                // updatePlan writes only revision, status and cancel reason, so an incoming plan
                // that differs in title, note, date or items fails here. The throw skips
                // setTransactionSuccessful, so endTransaction rolls everything back.
                if (readPlan(db, plan.id) != plan) error("Kontrola plánu před potvrzením selhala.")
                db.setTransactionSuccessful()
                result
            } finally {
                db.endTransaction()
            }
        }
        // A second read through a fresh helper, after the first one is closed, confirms the
        // committed rows read back the same. The counter is bumped only after both checks pass,
        // and only when a row was actually written.
        withDb { db ->
            if (readPlan(db, plan.id) != plan) error("Kontrola uloženého plánu selhala.")
        }
        if (result != TaskImportResult.UNCHANGED) {
            changes.value += 1
        }
        result
    }

    private fun insertPlan(db: SQLiteDatabase, plan: TaskPlan) {
        db.insertOrThrow("task_plans", null, ContentValues().apply {
            put("plan_id", plan.id)
            put("revision", plan.revision)
            put("operator_id", plan.operatorId)
            put("kind", plan.kind.name)
            put("status", plan.status.name)
            put("title", plan.title)
            put("planned_date", plan.plannedDate)
            put("note", plan.note)
            // An explicit null keeps cancel_reason as SQL NULL, which readPlan maps back to null.
            if (plan.cancelReason == null) putNull("cancel_reason") else put("cancel_reason", plan.cancelReason)
            // readPlan never reads imported_at_ms, so this timestamp plays no part in the equality
            // checks in persist.
            put("imported_at_ms", System.currentTimeMillis())
        })
        // One compiled statement is reused for every item: its bindings are cleared and rebound
        // per row. The finally block closes it even when an insert throws.
        val statement = db.compileStatement(
            "INSERT INTO task_items (plan_id, gtin, serial_number) VALUES (?, ?, ?)",
        )
        try {
            plan.items.forEach { key ->
                statement.clearBindings()
                statement.bindString(1, plan.id)
                statement.bindString(2, key.gtin)
                statement.bindString(3, key.serialNumber)
                statement.executeInsert()
            }
        } finally {
            statement.close()
        }
    }

    private fun updatePlan(db: SQLiteDatabase, plan: TaskPlan) {
        val values = ContentValues().apply {
            put("revision", plan.revision)
            put("status", plan.status.name)
            if (plan.cancelReason == null) putNull("cancel_reason") else put("cancel_reason", plan.cancelReason)
            put("imported_at_ms", System.currentTimeMillis())
        }
        // Exactly one matching row is required. Zero affected rows throws, which rolls back the
        // enclosing transaction.
        if (db.update("task_plans", values, "plan_id = ?", arrayOf(plan.id)) != 1) {
            error("Aktualizace plánu selhala.")
        }
    }

    private fun readPlan(db: SQLiteDatabase, id: String): TaskPlan? {
        db.rawQuery(
            """SELECT plan_id, revision, operator_id, kind, status,
       title, planned_date, note, cancel_reason
FROM task_plans WHERE plan_id = ?""",
            arrayOf(id),
        ).use { plans ->
            if (!plans.moveToFirst()) return null
            return TaskPlan(
                id = plans.getString(0),
                revision = plans.getLong(1),
                operatorId = plans.getString(2),
                kind = TaskKind.valueOf(plans.getString(3)),
                status = TaskStatus.valueOf(plans.getString(4)),
                title = plans.getString(5),
                plannedDate = plans.getString(6),
                note = plans.getString(7),
                cancelReason = if (plans.isNull(8)) null else plans.getString(8),
                items = readItems(db, id),
            )
        }
    }

    /**
     * Items come back sorted by taskItemOrder, not in insertion order, so every plan built by
     * readPlan lists them in that order.
     */
    private fun readItems(db: SQLiteDatabase, id: String): List<RegistryKey> =
        db.rawQuery(
            "SELECT gtin, serial_number FROM task_items WHERE plan_id = ?",
            arrayOf(id),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(RegistryKey(cursor.getString(0), cursor.getString(1)))
                }
            }.sortedWith(taskItemOrder)
        }

    /**
     * Each call builds and closes its own TaskDatabase helper, so the handle must not be used
     * after action returns. If the schema version is not 1, check throws before the action runs.
     */
    private inline fun <T> withDb(action: (SQLiteDatabase) -> T): T {
        val helper = TaskDatabase(appContext)
        try {
            val db = helper.writableDatabase
            check(db.version == 1) { "Nesprávné schéma databáze úkolů." }
            return action(db)
        } finally {
            helper.close()
        }
    }

    companion object {
        /**
         * Shared by every TaskStore instance, so stores built from different contexts still take
         * turns.
         */
        private val lock = Any()
        /**
         * Starts at 0 and rises by one for each import that inserts or updates a plan, so
         * collectors can watch it to know when to reload.
         */
        val changes = MutableStateFlow(0L)
    }
}
