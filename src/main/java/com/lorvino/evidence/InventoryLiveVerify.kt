/*
 * Checks a captured code's raw text against the registry off the main thread, using the registry
 * lookup as the callback, and stores the result for the screen. Any status other than FOUND plays
 * the error tone. A thrown exception goes to the failure state, cancellation is rethrown, and the
 * busy flag drops on every exit.
 */
package com.lorvino.evidence

import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun verifyInventoryLive(
    capture: InventoryCapture,
    registry: RegistryReadStore,
    checkedState: MutableState<InventoryLiveResult?>,
    tone: ToneGenerator?,
    failureState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            InventoryLiveCheck.verify(capture.raw, registry::lookup)
        }
        checkedState.value = result
        if (result.status != InventoryLiveStatus.FOUND) {
            playTone(tone, InventoryScanStatus.ERROR)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failureState.value = error.message ?: "Ověření kódu selhalo."
        playTone(tone, InventoryScanStatus.ERROR)
    } finally {
        busyState.value = false
    }
}
