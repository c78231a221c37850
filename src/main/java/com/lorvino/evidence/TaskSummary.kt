/*
 * One row of the plan list: a plan's headline fields plus its item count.
 */
package com.lorvino.evidence

data class TaskSummary(
    val id: String,
    val revision: Long,
    val kind: TaskKind,
    val status: TaskStatus,
    val title: String,
    val plannedDate: String,
    val itemCount: Int,
)
