/*
 * Delegates to the export store's save for the given document URI and returns the counts it
 * reports.
 */
package com.lorvino.evidence

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Writes the CSV export to the chosen document. */
internal class UriExportTask(
    private val exportStore: CsvExportStore,
    private val uri: Uri,
) {
    suspend operator fun invoke(scope: CoroutineScope): CsvExport.Counts = exportStore.save(uri)
}
