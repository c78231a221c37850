/*
 * Releases a scan screen's camera when its Compose effect is disposed: it marks the shared
 * disposed flag, clears the analyzer, unbinds preview and analysis, and closes the scanner only
 * when no frame is in flight.
 */
package com.lorvino.evidence

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import kotlin.jvm.internal.Ref

private class InventoryConfirmedCameraDisposable(
    private val disposed: Ref.BooleanRef,
    private val analysis: ImageAnalysis,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val processing: Ref.BooleanRef,
    private val scanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so code sharing this ref sees teardown before the camera is released.
        disposed.element = true
        analysis.clearAnalyzer()
        provider.element?.unbind(preview, analysis)
        // While processing is true, the scanner is left open here.
        if (!processing.element) scanner.close()
    }
}
