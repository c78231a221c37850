/*
 * Turns evidence records into history rows, formatting scan time in each record's own time zone
 * and reducing location to a short label.
 */
package com.lorvino.evidence

object HistoryPresentation {
    fun item(record: EvidenceRecord): HistoryItem {
        // Built per call because the zone differs per record; the Z pattern appends the numeric
        // offset, such as +0100.
        val formatter = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone(record.scanTimeZoneId)
        }
        val location = when (record.location) {
            is EvidenceLocation.Acquired -> if (record.location.precisePermission) "GPS OK" else "Přibližná poloha"
            is EvidenceLocation.Unavailable -> "Bez GPS"
        }
        return HistoryItem(
            recordId = record.recordId,
            timestamp = formatter.format(java.util.Date(record.scannedAtMillis)),
            serialNumber = record.identity.serialNumber,
            gtin = record.identity.gtin,
            locationLabel = location,
        )
    }

    fun items(page: EvidenceReadPage): List<HistoryItem> = page.records.map(::item)
}
