/*
 * Decodes a picked photo on the IO dispatcher and publishes either the preview or an error to
 * Compose state.
 */
package com.lorvino.evidence

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Normalizes the picked photo on the IO dispatcher into [preview], reports a
 * failure through [error] and always clears [busy] when done.
 */
internal suspend fun pickScreenPhoto(
    context: Context,
    uri: Uri,
    preview: MutableState<PhotoPreview?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The preview is replaced only on success, so a failure leaves the previous preview in
        // place.
        preview.value = withContext(Dispatchers.IO) { decodePickedPhoto(context, uri) }
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being shown as an
        // error.
        throw cancellation
    } catch (_: Exception) {
        error.value = "Fotografii nelze zpracovat. Použij platný JPEG nebo PNG do 20 MiB a 40 Mpx."
    } finally {
        busy.value = false
    }
}
