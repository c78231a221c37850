/*
 * Builds parameterized SQL for paged evidence reads, turns one raw row into an EvidenceRecord, and
 * splits fetched rows into a page. query() and page() work as a pair: query asks for PAGE_SIZE + 1
 * rows at offset page * PAGE_SIZE, and page() keeps the first PAGE_SIZE rows and reports whether
 * the extra one arrived. decode expects values in EvidenceWrite.columns order.
 */
package com.lorvino.evidence

object EvidenceRead {
    const val PAGE_SIZE = 10
    fun query(filter: EvidenceFilter, page: Int = 0): EvidenceQuery {
        // The offset is computed as a Long from a capped page number; for example, page 3 gives
        // LIMIT 11 OFFSET 30.
        require(page in 0..100_000_000) { "Neplatná stránka." }; val base = "SELECT ${EvidenceWrite.columns.joinToString(", ")} FROM evidence_records"
        // One extra row is fetched so that page() can tell whether a next page exists.
        val args = listOf((PAGE_SIZE + 1).toString(), (page.toLong() * PAGE_SIZE).toString())
        return when (filter) {
            // record_id breaks ties between equal timestamps, so rows keep a fixed order across
            // pages.
            EvidenceFilter.Latest -> EvidenceQuery("$base ORDER BY scanned_at_ms DESC, record_id DESC LIMIT ? OFFSET ?", args, page)
            is EvidenceFilter.ById -> {
                // The id lookup binds only the id, with no LIMIT or OFFSET, so only page 0 is
                // accepted.
                require(page == 0); val id = filter.id.trim().lowercase()
                require(OperatorValidation.isInstanceId(id)) { "Neplatné UUID záznamu." }
                EvidenceQuery(EvidenceWrite.selectById, listOf(id), page)
            }
            is EvidenceFilter.ByBed -> {
                require(filter.gtin.length == 14 && filter.gtin.all { it in '0'..'9' }) { "GTIN musí mít 14 číslic." }
                require(filter.serial.length in 1..20 && filter.serial.none(Char::isISOControl)) { "Neplatné sériové číslo." }
                // The gtin and serial come first to match the placeholder order before LIMIT and
                // OFFSET.
                EvidenceQuery("$base WHERE gtin = ? AND serial_number = ? ORDER BY scanned_at_ms DESC, record_id DESC LIMIT ? OFFSET ?", listOf(filter.gtin, filter.serial) + args, page)
            }
        }
    }
    private fun List<Any?>.text(i: Int) = this[i] as String
    private fun List<Any?>.long(i: Int) = this[i] as Long
    private fun List<Any?>.real(i: Int) = this[i] as Double
    fun decode(values: List<Any?>): EvidenceRecord {
        require(values.size == EvidenceWrite.columns.size)
        val identity = Gs1Parser.BedIdentity(values.text(1), values.text(3), values.text(4), values.text(2), values.text(5))
        // Column 13 decides the shape of the location: only ACQUIRED reads columns 14 to 19, and
        // any other status needs them all to be null.
        val location = when (val status = LocationStatus.valueOf(values.text(13))) {
            LocationStatus.ACQUIRED -> {
                // Column 19 must hold 0 or 1 and becomes a Boolean.
                val precisePermission = values.long(19).also { require(it == 0L || it == 1L) }
                EvidenceLocation.Acquired(values.real(14), values.real(15), values.real(16).toFloat(), values.long(17), values.text(18), precisePermission == 1L)
            }
            else -> { require(values.drop(14).all { it == null }); EvidenceLocation.Unavailable(status) }
        }
        val record = EvidenceRecord(values.text(0), identity, values[6] as String?, values.long(7), values.text(8), values.text(9), values.text(10), values.text(11), values.text(12), location)
        // Round-trip check: re-encoding the record must reproduce the stored row exactly.
        check(EvidenceWrite.values(record) == values) { "Uložená data neodpovídají datovému modelu." }
        return record
    }
    fun page(rows: List<EvidenceRecord>): EvidenceReadPage {
        require(rows.size <= PAGE_SIZE + 1); return EvidenceReadPage(rows.take(PAGE_SIZE), rows.size > PAGE_SIZE)
    }
}
