/*
 * Holds one scan's raw text or hex, time, zone and parsed result.
 */
package com.lorvino.evidence

internal data class ScanResult(
    val rawText: String?,
    val rawHex: String?,
    val scannedAtMillis: Long,
    val scanTimeZoneId: String,
    val parsed: Gs1Parser.Result,
)
