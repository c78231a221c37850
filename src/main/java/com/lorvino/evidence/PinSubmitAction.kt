/*
 * Runs one PIN submission on the IO dispatcher and writes the outcome into shared Compose state.
 * In setup mode it creates the PIN; otherwise it verifies the input. It then switches the mode or
 * sets a message, and always clears the busy flag.
 */
package com.lorvino.evidence

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PinSubmitAction(
    private val setup: Boolean,
    private val pinStore: ServicePinStore,
    private val input: String,
    private val modeState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun execute() {
        try {
            val result = withContext(Dispatchers.IO) {
                // Creation has no result of its own, so it counts as OK; any exception it throws
                // reaches the error branch instead.
                if (setup) {
                    pinStore.create(input)
                    ServicePinStore.Result.OK
                } else {
                    pinStore.verify(input)
                }
            }
            when (result) {
                ServicePinStore.Result.OK -> modeState.value = "unlocked"
                ServicePinStore.Result.WRONG -> messageState.value = "Nesprávný PIN."
                ServicePinStore.Result.LOCKED -> messageState.value = "Příliš mnoho pokusů. Zkus znovu za 60 sekund."
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops rather than being shown as a
            // failed check.
            throw error
        } catch (_: Exception) {
            modeState.value = "error"
            messageState.value = "Servisní ověření selhalo. Kontaktuj správce."
        } finally {
            // The busy flag is cleared on every path, including cancellation.
            busyState.value = false
        }
    }
}
