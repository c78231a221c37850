/*
 * Saves the typed recipient address on the IO dispatcher and reports the outcome through shared
 * Compose state. The value the store returns, not the raw input, becomes both the saved and the
 * current address. Busy is cleared on every path.
 */
package com.lorvino.evidence

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveAddressTask(
    private val recipientStore: ExportRecipientStore,
    private val input: String,
    private val savedAddress: MutableState<String>,
    private val address: MutableState<String>,
    private val settingsOpen: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val value = withContext(Dispatchers.IO) { recipientStore.save(input) }
            savedAddress.value = value
            address.value = value
            settingsOpen.value = false
            message.value = "Adresa příjemce uložena."
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being caught by the generic handler
            // and shown as a save failure.
            throw error
        } catch (_: Exception) {
            message.value = "Adresu se nepodařilo uložit."
        } finally {
            busy.value = false
        }
    }
}
