/*
 * Holds a task's plan, optional run and observations; the derived sets are recomputed on every
 * access.
 */
package com.lorvino.evidence

data class TaskExecutionView(
    val plan: TaskPlan, val run: TaskRun?, val expected: Set<RegistryKey>, val observed: List<TaskObservation>, val inventoryLocation: EvidenceLocation?
) {
    /**
     * Only observations that have a record id count as recorded.
     */
    val recorded: Set<RegistryKey> get() = observed.filter { it.recordId != null }.map { it.key }.toSet()
    /**
     * Expected {A,B}, with A observed with a record and C observed without one, gives found {A},
     * missing {B} and extra {C}.
     */
    val found: Set<RegistryKey> get() = expected.intersect(recorded); val missing: Set<RegistryKey> get() = expected - recorded; val extra: Set<RegistryKey> get() = observed.map { it.key }.toSet() - expected
    val unknown: Set<RegistryKey> get() = observed.filter { it.recordId == null }.map { it.key }.toSet()
}
