/*
 * Merges a full registry snapshot into the database inside one transaction. It first reads the
 * current rows and metadata and decides between a no-op, a rejection or a merge. A merge inserts
 * new keys, updates changed ones and then replaces the metadata. Before returning a receipt, it
 * reads everything back and compares it with the packet.
 */
package com.lorvino.evidence

object RegistrySnapshotApply {
    fun apply(db: RegistryWriteConnection, packet: RegistryZipPacket): RegistryMergeReceipt {
        val assets = packet.assets.associateBy { it.key }
        // Keying by asset key drops duplicates, so this fails for an empty packet and for a packet
        // that repeats a key. For example, three assets with two distinct keys give a map of size
        // 2.
        require(assets.isNotEmpty() && assets.size == packet.assets.size)
        return db.transaction {
            val existingRead = RegistryRead.readAll(object : RegistryReadConnection { override fun query(sql: String, args: List<String>) = db.query(sql, args) })
            if (existingRead is RegistryReadResult.Error) error("Registr nelze bezpečně přečíst.")
            val existingMeta = (existingRead as? RegistryReadResult.Ready)?.metadata
            val existing = ((existingRead as? RegistryReadResult.Ready)?.value ?: emptyList()).associateBy { it.key }
            if (existingMeta != null) {
                if (packet.metadata.revision == existingMeta.revision) {
                    // Replaying the same revision is accepted only when the metadata and every row
                    // already match exactly. It then returns without writing anything.
                    if (packet.metadata != existingMeta || existing != assets) error("Konflikt stejné revize.")
                    return@transaction RegistryMergeReceipt(0, 0, existing.size, 0, existing.size.toLong(), existingMeta)
                }
                // Equal revisions were handled above, so only strictly older revisions fail here.
                if (packet.metadata.revision <= existingMeta.revision) error("Starší revize registru.")
            }
            val openInventory = db.query(
                "SELECT COUNT(*) FROM inventory_sessions WHERE inventory_status='OPEN'"
            ).single().single()
            // No merge is allowed while any inventory session is OPEN. The count query returns one
            // row with one column.
            if (openInventory != 0L) error("Nejdříve dokonči otevřenou inventuru.")
            // A snapshot may add or change rows but never drop one, so every existing key must
            // reappear in the packet.
            if (existing.keys.any { it !in assets }) error("Nový registr vynechává stávající položky. Import zastaven.")
            var inserted = 0
            var updated = 0
            var unchanged = 0
            packet.assets.forEach { asset ->
                val values = listOf(asset.key.gtin, asset.key.serialNumber, asset.productionDateIso, asset.assetId, asset.productName)
                val old = existing[asset.key]
                if (old == null) {
                    db.execute("INSERT INTO master_registry (gtin, serial_number, production_date, asset_id, product_name) VALUES (?, ?, ?, ?, ?)", values)
                    inserted++
                } else if (old == asset) {
                    unchanged++
                } else {
                    // The values list is reordered to match the placeholders. [date, assetId,
                    // name, gtin, serial] becomes [date, assetId, name] followed by [gtin,
                    // serial].
                    db.execute("UPDATE master_registry SET production_date = ?, asset_id = ?, product_name = ? WHERE gtin = ? AND serial_number = ?", values.drop(2) + values.take(2)); updated++
                }
            }
            val metadata = packet.metadata
            if (existingMeta == null) db.execute("INSERT INTO registry_metadata (id, revision, last_import_id, imported_at_ms) VALUES (1, ?, ?, ?)", listOf(metadata.revision, metadata.lastImportId, metadata.importedAtMillis))
            else db.execute("UPDATE registry_metadata SET revision = ?, last_import_id = ?, imported_at_ms = ? WHERE id = 1", listOf(metadata.revision, metadata.lastImportId, metadata.importedAtMillis))
            val check = RegistryRead.readAll(object : RegistryReadConnection { override fun query(sql: String, args: List<String>) = db.query(sql, args) })
            // Re-reading inside the transaction ensures the stored rows and metadata equal the
            // packet exactly before the receipt is built.
            if (check !is RegistryReadResult.Ready || check.metadata != metadata || check.value.associateBy { it.key } != assets) error("Kontrola registru před COMMIT selhala.")
            if (db.query("PRAGMA foreign_key_check").isNotEmpty()) error("Porušení integrity databáze.")
            RegistryMergeReceipt(inserted, updated, unchanged, 0, packet.assets.size.toLong(), metadata)
        }
    }
}
