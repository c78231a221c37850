/*
 * Holds one capture's optional raw and hex strings with its time and zone.
 */
package com.lorvino.evidence

data class InventoryCapture(
    val raw: String?,
    val hex: String?,
    val time: Long,
    val zone: String
)
