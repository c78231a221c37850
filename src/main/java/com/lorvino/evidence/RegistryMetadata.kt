/*
 * Holds import metadata and validates it at construction: positive revision and timestamp, and an
 * import id in canonical UUID form.
 */
package com.lorvino.evidence

import java.util.UUID

data class RegistryMetadata(val revision: Long, val lastImportId: String, val importedAtMillis: Long) {
    init {
        require(revision > 0 && importedAtMillis > 0) { "Neplatná metadata registru." }
        require(runCatching { UUID.fromString(lastImportId).toString() == lastImportId }.getOrDefault(false)) { "Neplatné UUID importu." }
    }
}
