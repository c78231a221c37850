/*
 * For record types in SpSnapshot.MOVES, wraps engine.writeEvidence with AndroidSync calls:
 * beforeMovement supplies the proof, and afterMovement runs only if the write returns.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity

internal suspend fun writeEvidenceWithMovement(
    record: EventWriteRecord, activity: ComponentActivity, engine: DatabaseEngine,
): EvidenceWriteReceipt {
    val type = record.details.type.code
    val moveProof = if (type in SpSnapshot.MOVES) AndroidSync.beforeMovement(activity, record) else null
    val receipt = engine.writeEvidence(record, moveProof)
    if (type in SpSnapshot.MOVES) AndroidSync.afterMovement(activity)
    return receipt
}
