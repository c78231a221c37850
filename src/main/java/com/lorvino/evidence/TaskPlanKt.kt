/*
 * Supplies the item ordering and date check used by TaskPlan validation, and classifies an
 * incoming plan against a stored one as new, identical or an allowed newer revision; any other
 * case throws IllegalArgumentException.
 */
@file:JvmName("TaskPlanKt")

package com.lorvino.evidence

import kotlin.comparisons.compareBy

val taskItemOrder = compareBy<RegistryKey>({ it.gtin }, { it.serialNumber })

fun validTaskDate(value: String): Boolean {
    // The format check comes first so that the substrings below always parse; for example,
    // 2024-02-29 passes, but 2023-02-29 fails because 2023 is not a leap year.
    if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(value)) return false
    val year = value.substring(0, 4).toInt()
    val month = value.substring(5, 7).toInt()
    val day = value.substring(8, 10).toInt()
    if (year == 0) return false
    val leap = year % 400 == 0 || year % 4 == 0 && year % 100 != 0
    val maxDay = when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> if (leap) 29 else 28
        else -> 0
    }
    // A month outside 1..12 gives a maxDay of 0, so the range is empty and the date fails.
    return day in 1..maxDay
}

fun decideTaskImport(old: TaskPlan?, incoming: TaskPlan): TaskImportResult {
    if (old == null) return TaskImportResult.INSERTED
    require(
        old.id == incoming.id &&
            old.operatorId == incoming.operatorId &&
            old.kind == incoming.kind
    ) { "Identita plánu nesouhlasí." }
    require(incoming.revision >= old.revision) { "Starší revize plánu." }
    // A re-import with the same revision must match exactly and reports UNCHANGED.
    if (incoming.revision == old.revision) {
        require(old == incoming) { "Konflikt obsahu stejné revize." }
        return TaskImportResult.UNCHANGED
    }
    require(old.status != TaskStatus.CANCELLED) { "Zrušený plán nelze obnovit." }
    // A newer revision may only change the revision, status and cancel reason.
    require(
        old.copy(
            revision = incoming.revision,
            status = incoming.status,
            cancelReason = incoming.cancelReason
        ) == incoming
    ) { "Schválené zadání je neměnné." }
    return TaskImportResult.UPDATED
}
