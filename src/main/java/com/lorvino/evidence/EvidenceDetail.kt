/*
 * Pairs the raw evidence values with their decoded history record and optional inventory status.
 */
package com.lorvino.evidence

internal data class EvidenceDetail(
    val values: List<Any?>,
    val record: EventHistoryRecord,
    val inventoryStatus: InventoryStatus?,
)
