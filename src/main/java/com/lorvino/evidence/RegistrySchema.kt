/*
 * Holds the SQLite CREATE statements for the registry table, keyed by GTIN and serial number, and
 * for its one-row metadata table. The CHECK clauses make the database itself reject malformed
 * values. createStatements returns both statements in a fixed order.
 */
package com.lorvino.evidence

object RegistrySchema {
    const val TABLE = "master_registry"
    const val METADATA_TABLE = "registry_metadata"
    /**
     * GLOB '*[^0-9]*' matches any string that contains a non-digit, so NOT GLOB together with
     * length 14 allows only fourteen digits. The date CHECK tests only its 20DD-DD-DD shape.
     */
    const val CREATE = """
        CREATE TABLE $TABLE (
            gtin TEXT NOT NULL COLLATE BINARY CHECK (length(gtin) = 14 AND gtin NOT GLOB '*[^0-9]*' AND instr(gtin, char(0)) = 0),
            serial_number TEXT NOT NULL COLLATE BINARY CHECK (length(serial_number) BETWEEN 1 AND 20 AND instr(serial_number, char(0)) = 0),
            production_date TEXT NOT NULL CHECK (production_date GLOB '20[0-9][0-9]-[0-9][0-9]-[0-9][0-9]' AND length(production_date) = 10 AND instr(production_date, char(0)) = 0),
            asset_id TEXT CHECK (asset_id IS NULL OR typeof(asset_id) = 'text'),
            product_name TEXT CHECK (product_name IS NULL OR typeof(product_name) = 'text'),
            PRIMARY KEY (gtin, serial_number)
        )
    """
    /**
     * The id = 1 check limits the table to one row. Revision and imported_at_ms must be positive
     * values stored as integers, and last_import_id must be exactly 36 characters long.
     */
    const val CREATE_METADATA = """
        CREATE TABLE $METADATA_TABLE (
            id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            revision INTEGER NOT NULL CHECK (typeof(revision) = 'integer' AND revision > 0),
            last_import_id TEXT NOT NULL CHECK (length(last_import_id) = 36),
            imported_at_ms INTEGER NOT NULL CHECK (typeof(imported_at_ms) = 'integer' AND imported_at_ms > 0)
        )
    """
    val createStatements: List<String>
        get() = listOf(CREATE, CREATE_METADATA)
}
