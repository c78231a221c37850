/*
 * Holds one page of records and whether a further page exists.
 */
package com.lorvino.evidence

data class EvidenceReadPage(val records: List<EvidenceRecord>, val hasNext: Boolean)
