/*
 * Combines an inventory state, a confirmation flag and a pending count into one status, whose
 * label is the user-facing text.
 */
package com.lorvino.evidence

enum class DetailSyncStatus(val label: String) {
    CONFIRMED("POTVRZENO WIN (lokální ACK-W)"),
    PENDING("ČEKÁ NA ACK-W"),
    NOT_QUEUED("DOSUD NEZAŘAZENO K ODESLÁNÍ"),
    OPEN_INVENTORY("OTEVŘENÁ INVENTURA"),
    UNKNOWN("STAV NELZE OVĚŘIT");

    companion object {
        fun resolve(
            inventory: InventoryStatus?,
            confirmed: Boolean,
            pendingCount: Int
        ): DetailSyncStatus {
            // Out-of-range counts, or a confirmation alongside a pending entry, cannot be verified.
            if (pendingCount < 0 || pendingCount >= 2 || (confirmed && pendingCount != 0)) {
                return UNKNOWN
            }
            if (inventory == InventoryStatus.OPEN) {
                // An open inventory yields OPEN_INVENTORY only when nothing is confirmed or
                // pending. For example, OPEN with pendingCount 1 gives UNKNOWN.
                return if (confirmed || pendingCount != 0) UNKNOWN else OPEN_INVENTORY
            }

            return when {
                confirmed -> CONFIRMED
                pendingCount == 1 -> PENDING
                else -> NOT_QUEUED
            }
        }
    }
}
