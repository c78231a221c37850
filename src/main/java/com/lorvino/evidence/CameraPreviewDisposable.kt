/*
 * Tears down the camera scan when its Compose effect leaves. It sets the shared disposed flag,
 * detaches the analyzer and unbinds preview and analysis if a provider was obtained.
 */
package com.lorvino.evidence

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import kotlin.jvm.internal.Ref

internal class CameraPreviewDisposable(
    private val disposed: Ref.BooleanRef,
    private val imageAnalysis: ImageAnalysis,
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val processing: Ref.BooleanRef,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        imageAnalysis.clearAnalyzer()
        cameraProvider.element?.unbind(preview, imageAnalysis)
        // The scanner is closed here only when no frame is currently being processed.
        if (!processing.element) scanner.close()
    }
}
