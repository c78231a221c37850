/*
 * Sends one inventory scan to the store off the main thread and writes the result into Compose
 * state holders. The receipt's progress, status and serial fill the progress, receipt, good-flag
 * and feedback states, and then a tone for that status plays. A thrown exception goes to the
 * failure state with the error tone. The busy flag drops on every exit.
 */
package com.lorvino.evidence

import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun submitInventoryScan(
    store: InventoryStore,
    operator: OperatorProfile,
    id: String,
    capture: InventoryCapture,
    note: String,
    progressState: MutableState<InventoryProgress?>,
    receiptState: MutableState<InventoryScanReceipt?>,
    goodState: MutableState<Boolean>,
    feedbackState: MutableState<String>,
    bedNoteState: MutableState<String>,
    tone: ToneGenerator?,
    failureState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Only the store call runs on Dispatchers.IO. The state writes below resume on the
        // caller's dispatcher.
        val receipt = withContext(Dispatchers.IO) {
            store.scan(operator, id, capture, note)
        }
        progressState.value = receipt.progress
        receiptState.value = receipt
        // Only SAVED counts as good. DUPLICATE and the other statuses set the flag to false.
        goodState.value = receipt.status == InventoryScanStatus.SAVED
        val status = when (receipt.status) {
            InventoryScanStatus.SAVED -> "ULOŽENO"
            InventoryScanStatus.DUPLICATE -> "JIŽ EVIDOVÁNO"
            InventoryScanStatus.NOT_FOUND -> "LŮŽKO NENÍ V REGISTRU"
            InventoryScanStatus.NOT_READY -> "REGISTR NENÍ PŘIPRAVEN / ZMĚNĚN"
            InventoryScanStatus.ERROR -> "CHYBA ČTENÍ REGISTRU"
            InventoryScanStatus.INVALID -> "NEPLATNÝ GS1 KÓD"
        }
        // A serial "A1" gives "ULOŽENO – A1", and a null serial adds nothing.
        val suffix = receipt.serial?.let { " – $it" }.orEmpty()
        feedbackState.value = "$status$suffix"
        // The bed note is cleared only after a saved scan, so any other status keeps the typed
        // note.
        if (goodState.value) {
            bedNoteState.value = ""
        }
        playTone(tone, receipt.status)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // An exception with no message falls back to a fixed text.
        failureState.value = error.message ?: "Zápis selhal."
        playTone(tone, InventoryScanStatus.ERROR)
    } finally {
        busyState.value = false
    }
}
