/*
 * Merges a batch of registry assets into master_registry within one transaction and reports what
 * changed. A missing key is inserted, a row that differs is updated, and a row equal to the batch
 * entry is left alone. The single registry_metadata row (id 1) gets its revision bumped only when
 * something was inserted or updated. The invariant that an empty registry has no metadata row is
 * checked before writing. After writing, every batch row, the metadata and the row count are read
 * back and verified.
 */
package com.lorvino.evidence

object RegistryWrite {
    const val COUNT = "SELECT COUNT(*) FROM master_registry"
    const val READ_META =
        "SELECT revision, last_import_id, imported_at_ms FROM registry_metadata WHERE id = 1"
    const val FIND =
        "SELECT gtin, serial_number, production_date, asset_id, product_name FROM master_registry " +
            "WHERE gtin = ? AND serial_number = ?"
    const val INSERT =
        "INSERT INTO master_registry (gtin, serial_number, production_date, asset_id, product_name) " +
            "VALUES (?, ?, ?, ?, ?)"
    const val UPDATE =
        "UPDATE master_registry SET production_date = ?, asset_id = ?, product_name = ? " +
            "WHERE gtin = ? AND serial_number = ?"
    const val INSERT_META =
        "INSERT INTO registry_metadata (id, revision, last_import_id, imported_at_ms) VALUES (1, ?, ?, ?)"
    const val UPDATE_META =
        "UPDATE registry_metadata SET revision = ?, last_import_id = ?, imported_at_ms = ? WHERE id = 1"

    /**
     * Assumes the connection returns COUNT(*) as a Long; any other type makes the cast throw.
     */
    private fun countRows(db: RegistryWriteConnection): Long = db.query(COUNT).single().single() as Long

    private fun keyArgs(key: RegistryKey): List<String> = listOf(key.gtin, key.serialNumber)

    // Pořadí sloupců odpovídá dotazům FIND a INSERT.
    private fun values(asset: RegistryAsset): List<Any?> = listOf(
        asset.key.gtin, asset.key.serialNumber, asset.productionDateIso,
        asset.assetId, asset.productName
    )

    /**
     * Returns the columns in values() order, or null when the key is absent; a second matching row
     * means the key is not unique.
     */
    private fun readAsset(db: RegistryWriteConnection, key: RegistryKey): List<Any?>? {
        val rows = db.query(FIND, keyArgs(key))
        check(rows.size <= 1) { "Duplicitní klíč registru." }
        return rows.singleOrNull()
    }

    /**
     * Building RegistryMetadata reapplies its validation, so a stored zero revision or malformed
     * UUID throws here.
     */
    private fun readMetadata(db: RegistryWriteConnection): RegistryMetadata? {
        val rows = db.query(READ_META)
        check(rows.size <= 1) { "Duplicitní metadata registru." }
        val row = rows.singleOrNull() ?: return null
        return RegistryMetadata(row[0] as Long, row[1] as String, row[2] as Long)
    }

    fun merge(
        db: RegistryWriteConnection,
        assets: List<RegistryAsset>,
        importId: String,
        importedAtMillis: Long,
    ): RegistryMergeReceipt {
        // The copy gives the writes and the later verification the same snapshot of entries.
        val entries = assets.toList()
        require(entries.isNotEmpty()) { "Prázdná dávka registru." }
        require(entries.map { it.key }.toSet().size == entries.size) {
            "Duplicitní klíč ve vstupní dávce."
        }
        // The object is built and discarded only to validate importId and importedAtMillis before
        // the transaction opens; an uppercase UUID or a zero timestamp fails here.
        RegistryMetadata(1, importId, importedAtMillis)
        return db.transaction {
            val count = countRows(db)
            var metadata = readMetadata(db)
            check((count == 0L) == (metadata == null)) { "Nekonzistentní stav registru a metadat." }
            var inserted = 0
            var updated = 0
            var unchanged = 0
            for (asset in entries) {
                val row = values(asset)
                val existing = readAsset(db, asset.key)
                when {
                    existing == null -> {
                        db.execute(INSERT, row)
                        inserted++
                    }
                    // Whole-row list equality, which relies on the database returning nulls and
                    // strings exactly as values() builds them.
                    existing == row -> unchanged++
                    else -> {
                        // drop(2) leaves date, asset ID and product name; the key is appended last
                        // to fill the WHERE placeholders in UPDATE's order.
                        db.execute(UPDATE, row.drop(2) + keyArgs(asset.key))
                        updated++
                    }
                }
            }
            // Shodná dávka nesmí změnit revizi.
            if (inserted > 0 || updated > 0) {
                check(metadata == null || metadata.revision < Long.MAX_VALUE) {
                    "Přetečení revize registru."
                }
                // The first change produces revision 1; after that, revision 5 becomes 6, for
                // example.
                val next = RegistryMetadata((metadata?.revision ?: 0L) + 1, importId, importedAtMillis)
                db.execute(
                    if (metadata == null) INSERT_META else UPDATE_META,
                    listOf(next.revision, next.lastImportId, next.importedAtMillis)
                )
                metadata = next
            }
            // Verification runs inside the transaction, so any mismatch throws out of it.
            for (asset in entries) check(readAsset(db, asset.key) == values(asset)) {
                "Kontrola zápisu registru selhala."
            }
            check(readMetadata(db) == metadata) { "Kontrola metadat registru selhala." }
            val total = countRows(db)
            // Only inserts can add rows, so the new total must equal the old count plus inserted.
            check(total == count + inserted) { "Nesouhlasí počet položek registru." }
            // The fourth value counts existing rows the batch did not touch: with 10 rows, 2
            // updated and 3 unchanged, it is 5; with 4 inserted, the total is 14.
            RegistryMergeReceipt(inserted, updated, unchanged, count - updated - unchanged, total, metadata)
        }
    }
}
