/*
 * Pairs a task execution view with the message reported alongside it.
 */
package com.lorvino.evidence

data class TaskCaptureReceipt(
    val view: TaskExecutionView,
    val message: String,
)
