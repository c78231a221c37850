/*
 * Builds three SQL queries that share one nine-column row shape (registry count, three metadata
 * columns, five asset columns) and turns their rows into read results. Each public function runs
 * its query on a RegistryReadConnection, reads count and metadata with header and the asset
 * columns with asset, then checks that the parts agree. Metadata must be present exactly when the
 * count is nonzero. Any exception, whether from a failed check, a bad cast or a wrong row count,
 * comes back as an Error result carrying its message.
 */
package com.lorvino.evidence

object RegistryRead {
    // Selecting from (SELECT 1) keeps at least one row, so count and metadata are read even without a matching asset.
    private const val PREFIX =
        "SELECT (SELECT COUNT(*) FROM master_registry), " +
            "m.revision, m.last_import_id, m.imported_at_ms, " +
            "a.gtin, a.serial_number, a.production_date, a.asset_id, a.product_name " +
            "FROM (SELECT 1) AS base " +
            "LEFT JOIN registry_metadata AS m ON m.id = 1 " +
            "LEFT JOIN master_registry AS a ON "

    /**
     * The join condition 1 matches every asset, so each asset gives one row. With an empty
     * registry the left join still gives one row whose asset columns are null. Binary collation
     * sorts gtin and then serial number byte by byte.
     */
    const val ALL: String =
        PREFIX + "1 ORDER BY a.gtin COLLATE BINARY, a.serial_number COLLATE BINARY"

    /**
     * Arguments bind gtin first, then serial number. With no match, the base row still comes back
     * with null asset columns, which lookup reports as NotFound.
     */
    const val LOOKUP: String =
        PREFIX + "a.gtin = ? COLLATE BINARY AND a.serial_number = ? COLLATE BINARY"

    /**
     * The join condition 0 never matches, so exactly one row returns with only count and metadata
     * filled.
     */
    const val STATUS: String = PREFIX + "0"

    private data class Header(val count: Long, val metadata: RegistryMetadata?)

    private fun header(row: List<Any?>): Header {
        check(row.size == 9) { "Nesouhlasí pole registru." }
        val count = row[0] as Long
        check(count >= 0) { "Neplatný počet položek registru." }
        /**
         * Metadata counts as present if any of its three columns is non-null. If only some are
         * filled, the casts below throw on the null ones.
         */
        val hasMetadata = row.subList(1, 4).any { it != null }
        val metadata =
            if (hasMetadata)
                RegistryMetadata(
                    row[1] as Long,
                    row[2] as String,
                    row[3] as Long,
                )
            else null
        /**
         * Example: a count of 3 with no metadata row, or a count of 0 with metadata, both fail
         * here.
         */
        check((count == 0L) == (metadata == null)) { "Nekonzistentní registr a metadata." }
        return Header(count, metadata)
    }

    /**
     * All five asset columns null means the join found no asset. Gtin, serial number and
     * production date must be strings, while asset id and product name may be null.
     */
    private fun asset(row: List<Any?>): RegistryAsset? =
        if (row.subList(4, 9).all { it == null }) null
        else
            RegistryAsset(
                RegistryKey(row[4] as String, row[5] as String),
                row[6] as String,
                row[7] as String?,
                row[8] as String?,
            )

    private fun reason(e: Exception) = e.message ?: "Čtení registru selhalo."

    fun status(db: RegistryReadConnection): RegistryReadResult<Unit> =
        try {
            // single throws unless exactly one row returns.
            val row = db.query(STATUS, emptyList()).single()
            val header = header(row)
            // Under STATUS the asset columns must stay null; any filled value fails.
            check(asset(row) == null)
            val metadata = header.metadata ?: return RegistryReadResult.NotReady
            RegistryReadResult.Ready(Unit, header.count, metadata)
        } catch (e: Exception) {
            RegistryReadResult.Error(reason(e))
        }

    fun readAll(db: RegistryReadConnection): RegistryReadResult<List<RegistryAsset>> =
        try {
            val rows = db.query(ALL, emptyList())
            // first throws on an empty result. Every later row must repeat this same count and
            // metadata.
            val header = header(rows.first())
            rows.forEach {
                check(header(it) == header) { "Nekonzistentní výsledek čtení." }
            }
            val assets = rows.mapNotNull(::asset)
            // Example: a count of 5 requires exactly 5 asset rows with 5 distinct keys.
            check(assets.size.toLong() == header.count)
            check(assets.map(RegistryAsset::key).toSet().size == assets.size)
            val metadata = header.metadata
            if (metadata == null) {
                // Without metadata the count is 0, so only the base row with null asset columns
                // may appear.
                check(rows.size == 1)
                RegistryReadResult.NotReady
            } else {
                // With metadata, every row must carry an asset, so no base-only row is mixed in.
                check(rows.size == assets.size)
                RegistryReadResult.Ready(
                    assets.toList(),
                    header.count,
                    metadata,
                )
            }
        } catch (e: Exception) {
            RegistryReadResult.Error(reason(e))
        }

    fun lookup(db: RegistryReadConnection, key: RegistryKey): RegistryLookupResult =
        try {
            val row = db.query(LOOKUP, listOf(key.gtin, key.serialNumber)).single()
            val header = header(row)
            val record = asset(row)
            val metadata = header.metadata
            when {
                metadata == null -> {
                    // The header check has already forced the count to 0 here, so an asset would
                    // be inconsistent.
                    check(record == null)
                    RegistryLookupResult.NotReady
                }
                record == null -> RegistryLookupResult.NotFound(metadata)
                // The returned asset must carry exactly the requested key; any other key is an
                // error.
                record.key == key -> RegistryLookupResult.Found(record, metadata)
                else -> error("Nesouhlasí klíč registru.")
            }
        } catch (e: Exception) {
            RegistryLookupResult.Error(reason(e))
        }
}
