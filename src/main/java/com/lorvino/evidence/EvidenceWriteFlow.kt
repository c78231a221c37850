/*
 * Runs one evidence write on the IO dispatcher and reports the outcome through Compose state: a
 * receipt on success or an error message on failure, with the writing flag cleared in every case.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runEvidenceWrite(
    onWriteBusy: (Boolean) -> Unit, record: EventWriteRecord,
    activity: ComponentActivity, engine: DatabaseEngine,
    writeReceipt: MutableState<EvidenceWriteReceipt?>, writeError: MutableState<String?>,
    pendingRecord: MutableState<EventWriteRecord?>, writing: MutableState<Boolean>,
) {
    try {
        val receipt = withContext(Dispatchers.IO) {
            writeEvidenceWithMovement(record, activity, engine)
        }
        writeReceipt.value = receipt
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a write error
        throw e
    } catch (e: SpBlocked) {
        // SpBlocked also clears pendingRecord, so the blocked record is not kept for another
        // attempt.
        writeError.value = "SP STOP – ${e.message}"; pendingRecord.value = null
    } catch (e: Exception) {
        // Other failures leave pendingRecord untouched, which matches the message's offer to retry
        // the save.
        writeError.value = "Uložení nebylo potvrzeno. Zkus znovu tlačítkem OPAKOVAT ULOŽENÍ."
    } finally {
        writing.value = false; onWriteBusy(false)
    }
}
