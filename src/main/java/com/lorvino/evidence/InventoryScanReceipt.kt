/*
 * Bundles a scan's outcome, its serial when one is known, and inventory progress.
 */
package com.lorvino.evidence

data class InventoryScanReceipt(
    val status: InventoryScanStatus,
    val serial: String?,
    val progress: InventoryProgress
)
