/*
 * Lets a user load operator settings from a QR code, either live from the back camera or from a
 * picked image, previews the parsed profile, and on confirmation persists it and hands the
 * resulting profile to the caller. UserQrScreen owns all screen state (permission, candidate,
 * error, busy) and shows one branch chosen in a fixed priority order. UserQrCamera streams frames
 * to ML Kit and reports at most one decoded QR per instance. readUserQrImage decodes a picked file
 * off the main thread before scanning it. A code becomes a candidate only if it parses and passes
 * matches against the existing profile, and the busy flag blocks repeat actions while a file is
 * read or settings are saved.
 */
package com.lorvino.evidence

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Scanned codes are checked against existing with matches. onImported receives the value returned
 * by persistUserQrActivation. onClose is reached through back navigation and the ZPĚT buttons, but
 * not while busy.
 */
@Composable
internal fun UserQrScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    existing: OperatorProfile?,
    onImported: (OperatorProfile) -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on activity so a new activity instance re-reads the grant; after that, the launcher
    // callback and the ON_RESUME observer below keep it current.
    var permission by remember(activity) {
        mutableStateOf(hasUserQrCameraPermission(activity))
    }
    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permission = granted
    }
    // Permission may change while the user is in system settings.
    DisposableEffect(activity) {
        // An observer added to an already resumed lifecycle is brought up to the current state, so
        // this check also runs once immediately. Removing it on dispose stops updates after the
        // screen leaves composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permission = hasUserQrCameraPermission(activity)
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    // Holds a parsed code awaiting confirmation. While it is non-null the camera branch is not
    // composed, so scanning pauses until the code is activated or cancelled.
    var candidate by remember {
        mutableStateOf<UserQrSettings?>(null)
    }
    var error by remember {
        mutableStateOf<String?>(null)
    }
    // True while a picked image is being read or settings are being saved. It hides the picker
    // button, ignores back presses and makes the picker callback drop further results.
    var busy by remember {
        mutableStateOf(false)
    }
    var cameraFailed by remember {
        mutableStateOf(false)
    }

    // Camera callback. Every failure collapses into the same generic error because the catch
    // discards the check messages: a null value from a QR that carried only raw bytes, a missing
    // activation key, or a code for another worker. Setting error removes UserQrCamera from
    // composition, which disposes it, and after retry a fresh instance scans again.
    fun select(value: String?) {
        try {
            val parsed = UserQrContract.parse(checkNotNull(value))
            check(parsed.activationKey != null) { "Vyžadej QR 2.0 z WIN." }
            check(parsed.matches(existing)) { "QR patří jinému pracovníkovi." }
            error = null
            candidate = parsed
        } catch (e: Exception) {
            error = "Neplatný QR 2.0 nebo jiný pracovník."
        }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        busy = true
        scope.launch {
            // An unreadable file or a rejected image ends in onFailure; the text read goes through
            // select, like a camera scan, which also demands the activation key and the same worker.
            runCatching {
                readUserQrImage(activity, uri)
            }.onSuccess {
                select(it)
            }.onFailure {
                error = "Neplatný QR 2.0 nebo jiný pracovník."
            }
            // Reset after either outcome so the screen leaves the busy branch.
            busy = false
        }
    }
    BackHandler {
        if (!busy) onClose()
    }
    Column(
        modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
        Text("NAČÍST NASTAVENÍ Z QR", style = MaterialTheme.typography.titleLarge)
        // Copied to a local so the smart cast to non-null holds inside the when branch and inside
        // the launched save coroutine.
        val settings = candidate
        if (!busy && settings == null && !cameraFailed) {
            Button(
                onClick = { picker.launch(arrayOf("image/*")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("NAČÍST QR Z OBRÁZKU") }
        }
        when {
            busy -> Text("Ukládám nastavení…")
            cameraFailed -> {
                Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text("ZPĚT")
                }
            }
            error != null -> {
                Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                Button(
                    onClick = {
                        error = null
                        candidate = null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ZKUSIT ZNOVU") }
            }
            settings != null -> {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("NUMER ID: ${settings.fields.operatorId}")
                    Text("${settings.fields.firstName} ${settings.fields.lastName}")
                    Text("Telefon: ${settings.fields.phone.ifEmpty { "–" }}")
                    Text("E-mail: ${settings.fields.email.ifEmpty { "–" }}")
                    Text(if (settings.active) "AKTIVNÍ" else "NEAKTIVNÍ")
                    // A null mask is shown as not yet configured, and allows still decides each
                    // event line listed below.
                    if (settings.permissionsMask == null) {
                        Text("Oprávnění dosud nenastavena.")
                    }
                    EvidenceEventType.values().forEach { event ->
                        Text("${event.code} ${event.label}: " + if (settings.allows(event)) { "ANO" } else { "NE" })
                    }
                    Text(
                        "Náhled QR. Platný profil a oprávnění potvrdí WIN prostřednictvím SYNC.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            runCatching {
                                // The captured settings are saved on Dispatchers.IO. onImported
                                // then runs on the composition scope's dispatcher with the
                                // returned profile.
                                onImported(
                                    withContext(Dispatchers.IO) {
                                        persistUserQrActivation(
                                            activity,
                                            settings
                                        )
                                    }
                                )
                            }.onSuccess {
                                error = null
                                candidate = null
                                // SYNC starts only after activation and onImported have both
                                // succeeded.
                                AndroidSync.start(activity)
                            }.onFailure {
                                // Any exception from saving or from onImported lands here.
                                // candidate stays set, but the error branch takes priority, and
                                // its retry button clears both.
                                error = "Ukládání selhalo. Stávající nastavení bylo zachováno."
                            }
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("AKTIVOVAT NASTAVENÍ") }
                TextButton(
                    onClick = { candidate = null },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ZRUŠIT") }
            }
            // Reached only with no busy state, error or candidate.
            !permission -> {
                Text("Pro načtení QR je nutné povolit fotoaparát.")
                Button(
                    onClick = {
                        permissionRequest.launch(Manifest.permission.CAMERA)
                    }
                ) { Text("POVOLIT FOTOAPARÁT") }
            }
            else -> {
                Text("Namiř fotoaparát na QR pracovníka z WIN.")
                // onDecoded is select, so camera values go through the same checks. onError only
                // sets error, which switches the when to the error branch and disposes the camera.
                UserQrCamera(
                    activity,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    onDecoded = ::select,
                    onError = {
                        error = "Fotoaparát nebo dekódování selhalo."
                    }
                )
            }
        }
        if (!cameraFailed) {
            Button(
                onClick = onClose,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text("ZPĚT") }
        }
    }
}

/**
 * Used for the initial permission value and again on every resume.
 */
private fun hasUserQrCameraPermission(activity: ComponentActivity): Boolean =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * The opt-in is needed for ImageProxy.image, which hands the underlying media image to ML Kit.
 */
@OptIn(ExperimentalGetImage::class)
@Composable
private fun UserQrCamera(
    activity: ComponentActivity,
    modifier: Modifier,
    onDecoded: (String?) -> Unit,
    onError: () -> Unit
) {
    // Remembered per activity so the view that receives the surface provider is the same one
    // AndroidView's factory returns.
    val previewView = remember(activity) {
        PreviewView(activity).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // The flags below are plain locals shared by the analyzer, the scan completion listener, the
    // provider listener and onDispose. The callbacks all run on the main executor, alongside
    // composition.
    DisposableEffect(activity, previewView) {
        var disposed = false
        // True while a frame is inside scanner.process, so only one frame is scanned at a time.
        var analyzing = false
        // Set once a code was delivered or the camera failed; no further frames are scanned.
        var finished = false
        var cameraProvider: ProcessCameraProvider? = null
        val executor = ContextCompat.getMainExecutor(activity)
        val preview = Preview.Builder().build()
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        // Asks for about 1280x720, otherwise the nearest size above and then below.
        // KEEP_ONLY_LATEST drops frames that arrive while one is held instead of queueing them.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1280, 720),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                        )
                    )
                    .build()
            )
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Skipped frames must still be closed, or CameraX stops delivering new ones.
        analysis.setAnalyzer(executor) { image ->
            if (disposed || analyzing || finished) {
                image.close()
                return@setAnalyzer
            }
            val mediaImage = image.image
            if (mediaImage == null) {
                image.close()
                return@setAnalyzer
            }
            // The ImageProxy is not closed here because the media image stays in use until the
            // scanner finishes, so closing moves to the completion listener.
            analyzing = true
            try {
                scanner.process(InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees))
                    .addOnCompleteListener(executor) { task ->
                        try {
                            // Results are dropped if they arrive after dispose, after a code was
                            // already delivered, or while the activity is below STARTED. In the
                            // last case finished stays false, so later frames are still scanned.
                            if (!disposed && !finished &&
                                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                            ) {
                                if (!task.isSuccessful) {
                                    finished = true
                                    onError()
                                } else {
                                    // A successful scan with no usable QR leaves finished false,
                                    // and the next frame is tried. A code with only rawBytes is
                                    // accepted here and passed on as a null rawValue.
                                    val barcode = task.result?.firstOrNull {
                                        it.format == Barcode.FORMAT_QR_CODE &&
                                            (it.rawValue != null || it.rawBytes != null)
                                    }
                                    if (barcode != null) {
                                        finished = true
                                        onDecoded(barcode.rawValue)
                                    }
                                }
                            }
                        } finally {
                            // Clearing analyzing and closing the image lets the next latest frame
                            // be analyzed. If dispose happened meanwhile, onDispose skipped
                            // closing the scanner, so it is closed here instead.
                            analyzing = false
                            image.close()
                            // The scanner is left open on dispose while a frame is still in flight.
                            if (disposed) {
                                scanner.close()
                            }
                        }
                    }
            } catch (e: Exception) {
                analyzing = false
                image.close()
                if (!disposed) {
                    finished = true
                    onError()
                }
            }
        }
        // The provider arrives asynchronously. If the composable was disposed first, nothing is
        // bound and cameraProvider stays null, so onDispose has nothing to unbind.
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            if (!disposed) {
                try {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    // Binding to the activity lifecycle lets CameraX stop and restart the camera
                    // with it. Only these two use cases are unbound on dispose.
                    provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (e: Exception) {
                    finished = true
                    onError()
                }
            }
        }, executor)
        // clearAnalyzer stops new frames. A frame already being scanned finishes in its listener,
        // sees disposed and closes the scanner there.
        onDispose {
            disposed = true
            analysis.clearAnalyzer()
            cameraProvider?.unbind(preview, analysis)
            if (!analyzing) {
                scanner.close()
            }
        }
    }
    AndroidView(factory = { previewView }, modifier = modifier)
}

/**
 * Activates the worker QR settings against the sync server and returns the stored profile.
 */
private fun persistUserQrActivation(activity: ComponentActivity, settings: UserQrSettings): OperatorProfile =
    AndroidSync.activate(activity, settings)

/**
 * Reads the whole picked file into memory, checks its dimensions from the header alone, and
 * decodes a downsampled bitmap on Dispatchers.IO. It then scans the bitmap and returns the single
 * QR text. Any failure reaches the caller as an exception.
 */
private suspend fun readUserQrImage(activity: ComponentActivity, uri: Uri): String {
    val bitmap = withContext(Dispatchers.IO) {
        val bytes = checkNotNull(activity.contentResolver.openInputStream(uri)).use { PhotoInput.read(it) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the dimensions are filled. An undecodable file leaves them
        // non-positive, so the check below throws.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The product is taken as Long so a header such as 50000x50000 (2.5 billion pixels) cannot
        // overflow Int and is rejected. 8000x5000 is exactly 40 million and passes.
        check(
            bounds.outWidth > 0 && bounds.outHeight > 0 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000L
        )
        // Downsample so the longer side stays at most 4000 px.
        var sampleSize = 1
        // Doubling keeps inSampleSize a power of two. For 6000x4000, 6000 exceeds 4000, so the
        // size becomes 2, and 3000 ends the loop; a 9000-wide image needs 4, giving 2250.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 4000) {
            sampleSize = sampleSize shl 1
        }
        checkNotNull(
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sampleSize }
            )
        )
    }
    // Bridges the ML Kit task into the suspend call, and the isActive checks avoid resuming a
    // cancelled continuation.
    return suspendCancellableCoroutine { continuation ->
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        try {
            scanner.process(InputImage.fromBitmap(bitmap, 0)).addOnCompleteListener { task ->
                try {
                    // Exactly one distinct QR value is required.
                    val value = if (task.isSuccessful) {
                        // Codes without text are dropped and duplicates merged, so the same QR
                        // found twice is accepted. Two different values, or none, yield null and
                        // fail with QR_IMAGE.
                        task.result?.mapNotNull { it.rawValue }?.distinct()?.singleOrNull()
                    } else {
                        null
                    }
                    if (continuation.isActive) {
                        if (value != null) {
                            continuation.resume(value)
                        } else {
                            continuation.resumeWithException(IllegalArgumentException("QR_IMAGE"))
                        }
                    }
                } finally {
                    // The scanner and bitmap are released once the result is known, whatever it
                    // was.
                    scanner.close()
                    bitmap.recycle()
                }
            }
        } catch (e: Exception) {
            // Reached when process throws before a listener is registered, so cleanup has to
            // happen here.
            scanner.close()
            bitmap.recycle()
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }
}
