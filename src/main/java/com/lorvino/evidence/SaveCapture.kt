/*
 * Saves an inventory capture off the main thread. It then puts the returned view and message into
 * Compose state and clears the scan form. A failure becomes error text instead of being thrown,
 * and busy is set back to false on every path.
 */
package com.lorvino.evidence

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCapture(
    store: TaskExecutionStore, id: String, operator: OperatorProfile, capture: InventoryCapture,
    note: String, location: EvidenceLocation, resultCode: String,
    view: MutableState<TaskExecutionView?>, message: MutableState<String?>,
    error: MutableState<String?>, busy: MutableState<Boolean>,
    gps: GpsAcquisition, scanCapture: MutableState<InventoryCapture?>,
    scanLocation: MutableState<EvidenceLocation?>, bedNote: MutableState<String>,
    outcome: MutableState<String?>, measuring: MutableState<Boolean>,
    cameraError: MutableState<Boolean>,
) {
    try {
        // Only the store call runs on the IO dispatcher; the state writes below it run after
        // withContext has returned to the caller's context.
        val receipt = withContext(Dispatchers.IO) {
            store.capture(id, operator, capture, note, location, resultCode)
        }
        view.value = receipt.view
        message.value = receipt.message
        resetScan(gps, scanCapture, scanLocation, bedNote, outcome, measuring, cameraError, error)
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates and is never shown as a failed
        // save.
        throw cancelled
    } catch (failure: Exception) {
        error.value = failure.message ?: "Zápis nepotvrzen."
    } finally {
        busy.value = false
    }
}
