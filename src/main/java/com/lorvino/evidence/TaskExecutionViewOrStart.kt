/*
 * Opens a task for an operator and starts execution only when the plan is approved and no run
 * exists yet.
 */
package com.lorvino.evidence

internal class TaskExecutionViewOrStart {
    // Starts an approved task that has no run yet; otherwise returns the current view.
    fun invoke(store: TaskExecutionStore, id: String, operator: OperatorProfile): TaskExecutionView {
        val view = store.view(id, operator)
        return if (view.run != null || view.plan.status != TaskStatus.APPROVED) view else store.start(id, operator)
    }
}
