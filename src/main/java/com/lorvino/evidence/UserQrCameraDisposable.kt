/*
 * Tears down the QR camera scan when its Compose effect is disposed. It sets the shared disposed
 * flag, removes the analyzer, unbinds preview and analysis, and closes the barcode scanner only if
 * no frame is being processed.
 */
package com.lorvino.evidence

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import kotlin.jvm.internal.Ref

private class UserQrCameraDisposable(
    private val disposed: Ref.BooleanRef,
    private val analysis: ImageAnalysis,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val processing: Ref.BooleanRef,
    private val scanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        analysis.clearAnalyzer()
        // The provider reference may still be null, in which case nothing is unbound.
        provider.element?.unbind(preview, analysis)
        if (!processing.element) scanner.close()
    }
}
