/*
 * Reports the record id and whether a new row was inserted.
 */
package com.lorvino.evidence

data class EvidenceWriteReceipt(val recordId: String, val inserted: Boolean)
