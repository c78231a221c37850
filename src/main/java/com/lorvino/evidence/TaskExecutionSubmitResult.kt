/*
 * Puts a synchronous view-producing action behind a suspend entry point.
 */
package com.lorvino.evidence

internal class TaskExecutionSubmitResult(private val action: () -> com.lorvino.evidence.TaskExecutionView) {
    suspend fun run(): com.lorvino.evidence.TaskExecutionView = action()
}
