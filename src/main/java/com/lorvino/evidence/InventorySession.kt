/*
 * Holds one inventory session and, on construction, rejects id, operator, time and status values
 * that the inventory_sessions table constraints would refuse.
 */
package com.lorvino.evidence

data class InventorySession(
    val sessionId: String,
    val operatorId: String,
    val appInstanceId: String,
    val startedAtMillis: Long,
    val finishedAtMillis: Long?,
    val status: InventoryStatus,
    val registryRevision: Long,
    val note: String? = null,
    val location: EvidenceLocation? = null
) {
    init {
        require(OperatorValidation.isInstanceId(sessionId))
        require(OperatorValidation.isInstanceId(appInstanceId))
        require(operatorId.length in 1..32 && operatorId.all { it in '0'..'9' })
        require(startedAtMillis > 0 && registryRevision > 0)
        // An OPEN session must have no finish time. A FINISHED session needs one no earlier than
        // its start, so start 1000 with finish 999 throws.
        require(
            when (status) {
                InventoryStatus.OPEN -> finishedAtMillis == null
                InventoryStatus.FINISHED ->
                    finishedAtMillis != null && finishedAtMillis >= startedAtMillis
            }
        )
    }
}
