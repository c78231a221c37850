/*
 * Binds RegistryImport to mergeRegistry on a DatabaseEngine created from the given context for
 * each store.
 */
package com.lorvino.evidence

import android.content.Context

class RegistryImportStore(context: Context) {
    private val importer = RegistryImport(DatabaseEngine(context)::mergeRegistry)
    fun importApproved(assets: List<RegistryAsset>, importId: String, importedAtMillis: Long) =
        importer.importApproved(assets, importId, importedAtMillis)
}
