/*
 * Saves the entered SMTP password on the IO dispatcher and reports the outcome through shared
 * Compose state. The password is marked ready only after the save returns, and the busy flag is
 * always cleared.
 */
package com.lorvino.evidence

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PasswordSaveAction(
    private val secretStore: SmtpPasswordStore,
    private val input: String,
    private val passwordReadyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) {
                secretStore.save(input)
            }
            passwordReadyState.value = true
            messageState.value = "SMTP heslo uloženo."
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not reported as a failed save.
            throw error
        } catch (_: Exception) {
            // Any failure marks the password not ready, whatever the flag held before.
            passwordReadyState.value = false
            messageState.value = "Heslo se nepodařilo bezpečně uložit."
        } finally {
            busyState.value = false
        }
    }
}
