/*
 * Activates the selected worker QR settings on the IO dispatcher and passes the returned profile
 * to onImported before starting sync. On any failure it shows a Czech retry message and clears the
 * candidate so another QR can be chosen, and it always clears busy.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class UserQrImportCoroutine(
    private val onImported: (OperatorProfile) -> Unit,
    private val activity: ComponentActivity,
    private val selected: UserQrSettings,
    private val error: MutableState<String>,
    private val candidate: MutableState<UserQrSettings?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun invokeSuspend() {
        try {
            val profile = withContext(Dispatchers.IO) {
                AndroidSync.activate(activity, selected)
            }
            onImported(profile)
            // Sync starts only after activation and onImported have both succeeded.
            AndroidSync.start(activity)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error.value = "Aktivace nebyla potvrzena. Ověř internet, QR a stav SYNC; můžeš opakovat."
            candidate.value = null
        } finally {
            busy.value = false
        }
    }
}
