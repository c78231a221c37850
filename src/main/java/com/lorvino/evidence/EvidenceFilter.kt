/*
 * Chooses the records to load: the latest, one by id, or one bed by GTIN and serial.
 */
package com.lorvino.evidence

sealed class EvidenceFilter {
    object Latest : EvidenceFilter()
    data class ById(val id: String) : EvidenceFilter()
    data class ByBed(val gtin: String, val serial: String) : EvidenceFilter()
}
