/*
 * Runs one export save on the IO dispatcher and turns the outcome into a status message, clearing
 * the busy flag in every case, including cancellation.
 */
package com.lorvino.evidence

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the export on the IO dispatcher, reports the outcome in [message] and clears [isBusy]. */
internal suspend fun runCsvExport(
    exportStore: CsvExportStore,
    destination: Uri,
    message: MutableState<String>,
    isBusy: MutableState<Boolean>,
) {
    try {
        val counts = withContext(Dispatchers.IO) {
            exportStore.save(destination)
        }
        message.value =
            "Export uložen: ${counts.evidence} záznamů, ${counts.sessions} inventur. " +
                "E-mail nebyl odeslán."
    } catch (cancel: CancellationException) {
        // Cancellation is rethrown rather than reported as a failed export, so the calling
        // coroutine still stops, and the finally block still runs.
        throw cancel
    } catch (failure: Exception) {
        message.value = "Export selhal. Cílový soubor může být neúplný. Zkus export znovu."
    } finally {
        isBusy.value = false
    }
}
