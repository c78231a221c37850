/*
 * Scans a Data Matrix code with the back camera, checks the decoded value against the registry on
 * a background thread, and shows the outcome without storing any event. InventoryLiveScreen holds
 * the state: camera permission, an in-progress flag, the last result and a camera-error flag. It
 * picks one view from that state. InventoryLiveCamera binds the CameraX preview and analysis use
 * cases and passes frames to ML Kit. It reports one decode or one failure through its callbacks
 * and then stops analysing. Scanning starts again only when the user clears the result or the
 * error, which composes a new camera with fresh state.
 */
package com.lorvino.evidence

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InventoryLiveScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    onHome: () -> Unit,
) {
    BackHandler(onBack = onHome)
    // Keyed to the activity and seeded from the current grant, so a screen opened with permission
    // already granted goes straight to the camera.
    var permissionGranted by remember(activity) {
        mutableStateOf(hasInventoryCameraPermission(activity))
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
    }

    // Permission is checked again on every resume because it can be granted or revoked in system
    // settings while the app is in the background. Without this check, the state would keep its
    // old value.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permissionGranted = hasInventoryCameraPermission(activity)
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    // One store per activity, so every lookup in this screen goes through the same
    // RegistryReadStore instance.
    val readStore = remember(activity) { RegistryReadStore(activity) }
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<InventoryLiveResult?>(null) }
    var cameraError by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EventScanHeader(EvidenceEventType.E07, onHome, showTestBanner = true)
        Text("TEST SKENU – bez zápisu do historie", style = MaterialTheme.typography.bodySmall)
        // Branch order matters. A running check hides everything else, and a shown result wins
        // over permission and camera state. The camera is composed only in the final branch.
        when {
            checking -> Text("OVĚŘUJI V REGISTRU…")
            result != null -> {
                // Delegated state properties cannot be smart-cast, so the non-null result is read
                // once into a local.
                val current = checkNotNull(result)
                val title = when (current.status) {
                    InventoryLiveStatus.FOUND -> "LŮŽKO V REGISTRU"
                    InventoryLiveStatus.NOT_FOUND -> "LŮŽKO NENÍ V REGISTRU"
                    InventoryLiveStatus.NOT_READY -> "REGISTR NENÍ PŘIPRAVEN"
                    InventoryLiveStatus.ERROR -> "CHYBA ČTENÍ REGISTRU"
                    InventoryLiveStatus.INVALID -> "NEPLATNÁ GS1 IDENTIFIKACE"
                }
                // weight(1f) gives the result block the leftover height and lets it scroll, so the
                // buttons below always stay on screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                        color = if (current.status == InventoryLiveStatus.FOUND) {
                            Color(0xFF16803C)
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    )
                    // The serial number and GTIN are shown only when the check returned an
                    // identity; the status title is shown either way.
                    current.identity?.let { identity ->
                        Text("Sériové číslo (SN)", style = MaterialTheme.typography.labelMedium)
                        Text(identity.serialNumber, style = MaterialTheme.typography.titleLarge)
                        Text("GTIN: ${identity.gtin}")
                    }
                    Text(
                        "Pouze kontrola registru. Žádná událost nebyla uložena.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Clearing the result falls through to the camera branch when permission is held
                // and no error is set. That composes a new InventoryLiveCamera.
                Button(onClick = { result = null }, modifier = Modifier.fillMaxWidth()) {
                    Text("DALŠÍ KONTROLA")
                }
            }
            !permissionGranted -> {
                Text("Pro skenování je nutné povolit fotoaparát.")
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text("POVOLIT FOTOAPARÁT")
                }
            }
            cameraError -> {
                Text("Fotoaparát nebo dekódování selhalo.", color = MaterialTheme.colorScheme.error)
                // Resetting the flag switches back to the camera branch, which rebuilds the camera
                // effect from scratch.
                Button(onClick = { cameraError = false }) { Text("ZKUSIT ZNOVU") }
            }
            else -> {
                Text("Namiř fotoaparát na DataMatrix.")
                InventoryLiveCamera(
                    activity = activity,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    onDecoded = { raw ->
                        if (!checking && result == null) {
                            // Setting this flag switches the branch away from the camera at once,
                            // so the camera composable leaves composition and its effect is
                            // disposed.
                            checking = true
                            scope.launch {
                                // The lookup runs on the IO dispatcher. The result is assigned
                                // back in the composition's scope, which is cancelled if the
                                // screen leaves composition.
                                val verified = withContext(Dispatchers.IO) {
                                    InventoryLiveCheck.verify(raw, readStore::lookup)
                                }
                                result = verified
                                checking = false
                            }
                        }
                    },
                    onError = { cameraError = true },
                )
            }
        }
        Button(onClick = onHome, modifier = Modifier.fillMaxWidth()) {
            Text("ZPĚT NA HLAVNÍ PLOCHU")
        }
    }
}

/**
 * Returns true only for an explicit CAMERA grant; a denied or never-requested permission gives
 * false.
 */
internal fun hasInventoryCameraPermission(activity: ComponentActivity): Boolean =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

@Composable
private fun InventoryLiveCamera(
    activity: ComponentActivity,
    modifier: Modifier,
    onDecoded: (String?) -> Unit,
    onError: () -> Unit,
) {
    // The same PreviewView is kept across recompositions, so the preview surface bound below stays
    // valid. COMPATIBLE mode uses a TextureView, and FILL_CENTER crops the image to fill the view.
    val previewView = remember(activity) {
        PreviewView(activity).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // All the flags below are plain locals shared by the analyzer, the ML Kit listener, the
    // provider listener and onDispose. Every one of these runs on the main executor, so they are
    // never touched concurrently.
    DisposableEffect(activity, previewView) {
        var disposed = false
        // True while one frame is inside ML Kit. It limits processing to a single frame at a time
        // and decides whether onDispose or the completion listener closes the scanner.
        var analysing = false
        // Set after a decode or an error; stops any further analysis.
        var stopped = false
        var provider: ProcessCameraProvider? = null
        val mainExecutor = ContextCompat.getMainExecutor(activity)
        val preview = Preview.Builder().build()
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX).build(),
        )
        // Asks for a resolution closest to 1280×720, preferring larger sizes before smaller ones.
        // KEEP_ONLY_LATEST drops frames that arrive while a frame is still held.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                    .build(),
            )
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(mainExecutor) { imageProxy ->
            val mediaImage = imageProxy.image
            // Every skipped frame is closed immediately; otherwise CameraX would stop delivering
            // new frames.
            if (disposed || analysing || stopped || mediaImage == null) {
                imageProxy.close()
            } else {
                analysing = true
                try {
                    scanner.process(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
                        .addOnCompleteListener(mainExecutor) { task ->
                            try {
                                // Results are ignored after disposal, after an earlier decode or
                                // error, or while the activity is below STARTED. The finally block
                                // still releases the frame in these cases.
                                if (disposed || stopped || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@addOnCompleteListener
                                if (!task.isSuccessful) {
                                    stopped = true
                                    onError()
                                    return@addOnCompleteListener
                                }
                                // Takes the first Data Matrix that has text or raw bytes. An empty
                                // list or no match leaves stopped unset, so the next frame is
                                // analysed.
                                val barcode = task.result.orEmpty().firstOrNull {
                                    it.format == Barcode.FORMAT_DATA_MATRIX && (it.rawValue != null || it.rawBytes != null)
                                }
                                if (barcode != null) {
                                    stopped = true
                                    // rawValue may be null here when the match had only rawBytes.
                                    onDecoded(barcode.rawValue)
                                }
                            } finally {
                                analysing = false
                                imageProxy.close()
                                // If disposal happened while this frame was in flight, onDispose
                                // skipped closing the scanner. The scanner is closed here instead.
                                if (disposed) scanner.close()
                            }
                        }
                } catch (_: Exception) {
                    analysing = false
                    imageProxy.close()
                    if (!disposed) {
                        stopped = true
                        onError()
                    }
                }
            }
        }

        // The provider arrives asynchronously, and its listener runs on the main executor like the
        // rest of this effect.
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            // If the effect was disposed before the provider was ready, nothing is bound.
            if (disposed) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // The use cases are bound to the activity's lifecycle, so the camera stops and
                // starts with the activity as well as on disposal.
                cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (_: Exception) {
                stopped = true
                onError()
            }
        }, mainExecutor)

        onDispose {
            disposed = true
            analysis.clearAnalyzer()
            // Unbinds only this effect's use cases. provider stays null when binding never
            // happened, and then this call does nothing.
            provider?.unbind(preview, analysis)
            // If a frame is still inside ML Kit, the scanner is left open for the completion
            // listener to close after it releases the frame.
            if (!analysing) scanner.close()
        }
    }
    // The factory returns the remembered view instead of creating a new one.
    AndroidView(factory = { previewView }, modifier = modifier)
}
