/*
 * Pairs a status with the parsed identity, left null when parsing fails.
 */
package com.lorvino.evidence

internal data class InventoryLiveResult(
    val status: InventoryLiveStatus,
    val identity: Gs1Parser.BedIdentity? = null
)
