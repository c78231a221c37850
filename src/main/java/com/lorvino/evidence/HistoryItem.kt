/*
 * One history row whose timestamp and location are preformatted display text.
 */
package com.lorvino.evidence

data class HistoryItem(
    val recordId: String,
    val timestamp: String,
    val serialNumber: String,
    val gtin: String,
    val locationLabel: String,
)
