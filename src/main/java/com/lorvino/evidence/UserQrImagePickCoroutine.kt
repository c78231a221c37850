/*
 * Reads QR text from the chosen image and hands it to select with the existing profile and shared
 * UI state. Any failure, including an image without exactly one usable code, shows a Czech error,
 * and busy is cleared either way.
 */
package com.lorvino.evidence

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class UserQrImagePickCoroutine(
    private val activity: ComponentActivity,
    private val uri: Uri,
    private val existing: OperatorProfile?,
    private val error: MutableState<String>,
    private val candidate: MutableState<UserQrSettings?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun invokeSuspend() {
        try {
            val raw = readUserQrImage(activity, uri)
            select(existing, error, candidate, raw)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error.value = "Z obrázku nelze načíst jediný QR pracovníka."
        } finally {
            busy.value = false
        }
    }
}
