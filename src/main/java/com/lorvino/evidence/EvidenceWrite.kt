/*
 * Maps an EvidenceRecord to row values and decides whether a write inserts it. The columns list
 * fixes the order shared by selectById and values, so the i-th value belongs to the i-th column.
 * shouldInsert compares values(record) against an existing row, if there is one. This makes a
 * repeated write of an identical record a no-op.
 */
package com.lorvino.evidence

object EvidenceWrite {
    val columns = listOf(
        "record_id", "gtin", "serial_number", "production_date_raw", "production_date_iso",
        "raw_text", "raw_hex", "scanned_at_ms", "scan_time_zone_id", "operator_id",
        "operator_first_name", "operator_last_name", "app_instance_id", "location_status",
        "latitude", "longitude", "accuracy_m", "location_at_ms", "location_provider",
        "precise_permission",
    )
    val selectById = "SELECT ${columns.joinToString(", ")} FROM ${EvidenceSchema.TABLE} WHERE record_id = ?"

    /**
     * An Unavailable location puts its reason in location_status and null in all six location
     * columns, which the schema's table CHECK requires. precisePermission becomes 1L or 0L.
     */
    fun values(record: EvidenceRecord): List<Any?> {
        val acquired = record.location as? EvidenceLocation.Acquired
        val status = when (val loc = record.location) {
            is EvidenceLocation.Acquired -> LocationStatus.ACQUIRED
            is EvidenceLocation.Unavailable -> loc.reason
        }
        return listOf(
            record.recordId,
            record.identity.gtin,
            record.identity.serialNumber,
            record.identity.productionDateRaw,
            record.identity.productionDateIso,
            record.identity.rawText,
            record.rawHex,
            record.scannedAtMillis,
            record.scanTimeZoneId,
            record.operatorId,
            record.operatorFirstName,
            record.operatorLastName,
            record.appInstanceId,
            status.name,
            // Normalizes -0.0 to 0.0 so stored and recomputed values compare equal.
            acquired?.let { if (it.latitude == 0.0) 0.0 else it.latitude },
            acquired?.let { if (it.longitude == 0.0) 0.0 else it.longitude },
            acquired?.accuracyMeters?.toDouble(),
            acquired?.timestampMillis,
            acquired?.provider,
            acquired?.let { if (it.precisePermission) 1L else 0L },
        )
    }

    /**
     * Returns true when there is no existing row and false when the existing row equals expected
     * element by element. When they differ, check throws IllegalStateException. The comparison is
     * List.equals, so 0L versus 0, or 1.0 versus 1L, count as different.
     */
    fun shouldInsert(expected: List<Any?>, existing: List<Any?>?): Boolean {
        if (existing == null) return true
        check(existing == expected) { "Konflikt UUID: uložený záznam má jiný obsah." }
        return false
    }
}
