/*
 * Holds the arguments of one task action so that a later call with no arguments passes them to
 * TaskExecutionStore.finish (note, cancelled flag, incomplete reason) and returns its result.
 */
package com.lorvino.evidence

class TaskActionLambda(
    private val store: TaskExecutionStore,
    private val id: String,
    private val operator: OperatorProfile,
    private val note: String,
    private val flag: Boolean,
    private val resultCode: String
) : () -> Any {
    override fun invoke(): Any = this.store.finish(this.id, this.operator, this.note, this.flag, this.resultCode)
}
