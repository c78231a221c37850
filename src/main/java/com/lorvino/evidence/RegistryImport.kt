/*
 * Validates an approved registry batch before passing it to the injected merge function. The batch
 * is copied, must be non-empty and must have unique keys. Its import id and time must also pass
 * the metadata constructor's checks.
 */
package com.lorvino.evidence

class RegistryImport(
    private val merge: (List<RegistryAsset>, String, Long) -> RegistryMergeReceipt
) {
    fun importApproved(
        assets: List<RegistryAsset>, importId: String, importedAtMillis: Long
    ): RegistryMergeReceipt {
        val copy = assets.toList()
        require(copy.isNotEmpty()) { "Prázdná dávka registru." }
        require(copy.map { it.key }.toSet().size == copy.size) { "Duplicitní klíč ve vstupní dávce." }
        // Constructed only for its own checks; the instance is discarded.
        RegistryMetadata(1, importId, importedAtMillis)
        return merge(copy, importId, importedAtMillis)
    }
}
