/*
 * Replays unconfirmed local events, oldest first, over an authoritative snapshot to predict the
 * state a new movement would meet. Moves change the movement status and can reset hygiene, E09 can
 * restore it, result notes add release blocks, and E08 deactivates the asset. Returns null when a
 * local move is out of sequence.
 */
package com.lorvino.evidence

internal object SpLocalPolicy {
    fun apply(base:SpSnapshot, events:List<SpPending>, lastMovement:Long?, lastHygiene:Long?):SpSnapshot? {
        var current = base
        var movementAt = lastMovement ?: 0L
        var hygieneAt = lastHygiene ?: 0L
        var hygiene = base.hygieneReady
        val blocks = base.releaseBlocks.toMutableSet()
        for (e in events.sortedBy { it.at }) {
            if (e.code in SpSnapshot.MOVES) {
                // A move at or before the last accepted move time, or on an inactive asset,
                // rejects the whole replay; a null lastMovement becomes 0.
                if (e.at <= movementAt || !current.active) return null
                val candidate = current.copy(
                    hygieneReady = hygiene,
                    releaseBlocks = if (hygiene) emptyList() else listOf("HYGIENE_REQUIRED")
                )
                // The candidate carries only the hygiene block, so only sequence and activity
                // problems reject the replay here.
                if (candidate.snapshotReasons(e.code).any {
                        it == "MOVEMENT_SEQUENCE" || it == "ASSET_INACTIVE"
                    }
                ) return null
                current = current.copy(
                    movement = when (e.code) {
                        "E01" -> "IN_WAREHOUSE"
                        "E02" -> "OUTSIDE_WAREHOUSE"
                        "E03" -> "AT_CUSTOMER"
                        else -> "IN_TRANSIT"
                    }
                )
                movementAt = e.at
                if (e.code == "E01" || e.code == "E04") {
                    hygiene = false
                    hygieneAt = maxOf(hygieneAt, e.at)
                }
            } else if (e.code == "E09") {
                // E09 counts only in the warehouse and strictly after both timestamps: after E01
                // at 100, an E09 at 150 restores hygiene, one at 100 does not.
                if (current.movement == "IN_WAREHOUSE" &&
                    e.at > hygieneAt && e.at > movementAt
                ) {
                    hygiene = true
                    hygieneAt = e.at
                }
            } else if (e.code == "E05") {
                if (e.note == "RESULT=UNRESOLVED") blocks += "SERVICE_FAULT"
            } else if (e.code == "E06") {
                if (e.note != "RESULT=PASS") {
                    blocks += when (e.note) {
                        "RESULT=FAIL" -> "BTK_FAILED"
                        else -> "BTK_RESULT_UNVERIFIED"
                    }
                }
            } else if (e.code == "E08") current = current.copy(active = false)
        }
        // The final hygiene state alone decides HYGIENE_REQUIRED, whatever the base blocks held.
        if (hygiene) blocks -= "HYGIENE_REQUIRED" else blocks += "HYGIENE_REQUIRED"
        return current.copy(hygieneReady = hygiene, releaseBlocks = blocks.toList())
    }
}
