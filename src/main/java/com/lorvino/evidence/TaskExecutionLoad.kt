/*
 * Reads one task's execution view for an operator from the store.
 */
package com.lorvino.evidence

fun loadTaskView(store: TaskExecutionStore, id: String, operator: OperatorProfile): TaskExecutionView = store.view(id, operator)
