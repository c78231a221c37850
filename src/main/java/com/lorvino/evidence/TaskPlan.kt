/*
 * Holds one task plan and rejects any instance whose fields break its invariants when it is
 * constructed, so every TaskPlan that exists has already passed these checks.
 */
package com.lorvino.evidence

import java.util.UUID

data class TaskPlan(
    val id: String,
    val revision: Long,
    val operatorId: String,
    val kind: TaskKind,
    val status: TaskStatus,
    val title: String,
    val plannedDate: String,
    val note: String,
    val cancelReason: String?,
    val items: List<RegistryKey>
) {
    init {
        // Only a canonical UUID passes: parsing must succeed and printing it back must give the
        // same text, so uppercase forms fail.
        require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false))
        require(revision > 0L)
        require(operatorId.length in 1..32 && operatorId.all { it in '0'..'9' })
        require(title.isNotBlank() && title.length <= 200 && '\u0000' !in title)
        require(note.length <= 4_000 && '\u0000' !in note)
        require(validTaskDate(plannedDate))
        require(items.size <= 100_000)
        // Items must be strictly ascending by taskItemOrder, which also rules out duplicate keys.
        require(items.zipWithNext().all { (a, b) -> taskItemOrder.compare(a, b) < 0 })
        when (status) {
            TaskStatus.APPROVED -> {
                require(items.isNotEmpty())
                require(cancelReason == null)
            }

            TaskStatus.CANCELLED -> {
                val reason = cancelReason
                require(reason != null && reason.isNotBlank() && reason.length <= 1_000 && '\u0000' !in reason)
            }
        }
    }
}
