/*
 * Each kind carries a display label and the evidence event type it maps to.
 */
package com.lorvino.evidence

enum class TaskKind(val label: String, val event: EvidenceEventType) { INVENTURA("INVENTURY", EvidenceEventType.E07), BTK("BTK", EvidenceEventType.E06), SERVIS("SERVIS", EvidenceEventType.E05) }
