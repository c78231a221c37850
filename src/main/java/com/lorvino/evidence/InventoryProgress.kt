/*
 * Pairs an inventory session with its scanned serials and their count.
 */
package com.lorvino.evidence

data class InventoryProgress(
    val session: InventorySession,
    val serials: List<String>
) { val count get() = serials.size }
