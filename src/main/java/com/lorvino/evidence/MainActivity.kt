/*
 * Hosts the single Compose screen and chooses between two states. While a mobile deactivation is
 * requested or pending, it launches MobileResetActivity and shows a notice. Otherwise it hands the
 * screen to DatabaseStartupGate. The choice is recomputed on every recomposition, which the
 * requested flow drives.
 */
package com.lorvino.evidence

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.lorvino.evidence.ui.theme.HIAIEVIDENCETheme
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HIAIEVIDENCETheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                ) { innerPadding ->
                    val requested by MobileDeactivation.requested.collectAsState()
                    // Both the flow and isPending are read, so either source alone diverts the
                    // screen away from the database gate.
                    if (requested || MobileDeactivation.isPending(this@MainActivity)) {
                        // Keyed on Unit, so the reset activity starts once when this branch enters
                        // composition, not on every recomposition. It receives this process id
                        // under the main_pid extra.
                        LaunchedEffect(Unit) {
                            startActivity(
                                Intent(
                                    this@MainActivity,
                                    MobileResetActivity::class.java,
                                ).putExtra("main_pid", android.os.Process.myPid()),
                            )
                        }
                        Text(
                            text = "DEAKTIVACE – původní rodina se odstraňuje",
                            modifier = Modifier.padding(innerPadding),
                        )
                    } else {
                        // The padding and consumed insets keep the gate's content clear of the
                        // system bars under edge-to-edge.
                        DatabaseStartupGate(
                            activity = this@MainActivity,
                            modifier = Modifier
                                .padding(innerPadding)
                                .consumeWindowInsets(innerPadding),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The main screen once a profile is saved: the menu with the operator, the SYNC state and the
 * event types the profile allows, and for a chosen type the scan of a bed's Data Matrix, its
 * registry lookup, an optional location and note, and the save through runEvidenceWrite.
 */
@Composable
fun CameraScreen(activity: ComponentActivity, modifier: Modifier, operator: OperatorProfile, onEdit: () -> Unit) {
    var eventType by remember(operator.fields.operatorId) { mutableStateOf<EvidenceEventType?>(null) }
    // The other screens of the menu, by name; each comes back here through close.
    var screen by remember(operator.fields.operatorId) { mutableStateOf<String?>(null) }
    val close = { screen = null }
    var taskKind by remember { mutableStateOf(TaskKind.INVENTURA) }
    val sync by AndroidSync.state.collectAsState()
    val type = eventType
    if (type != null) {
        EvidenceScan(activity, modifier, operator, type) { eventType = null }
        return
    }
    when (screen) {
        "tasks" -> return TaskScreen(modifier, operator, taskKind, close)
        "inventory" -> return InventoryCompleteScreen(activity, modifier, operator, close)
        "live" -> return InventoryLiveScreen(activity, modifier, close)
        "sync" -> return SyncSetupScreen(activity, modifier, close)
        "database" -> return DatabaseTestScreen(activity, modifier, close)
        "export" -> return CsvExportScreen(activity, modifier, operator, close)
        "service" -> return ServiceSmtpScreen(modifier, close)
        "history" -> return HistoryScreen(activity, modifier, close)
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OperatorPhotoAvatar(operator, Modifier.size(56.dp)) { Text("Bez fotografie", style = MaterialTheme.typography.bodyMedium) }
            Column {
                Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
                Text("${operator.fields.firstName} ${operator.fields.lastName} (${operator.fields.operatorId})")
            }
        }
        TextButton(onClick = onEdit) { Text("PROFIL PRACOVNÍKA") }
        Text(sync.message)
        OutlinedButton(onClick = { AndroidSync.start(activity) }, enabled = !sync.busy) { Text("SYNC") }
        // BTK runs only from a downloaded task and an inventory only in its own flow, so neither is
        // offered for a direct scan.
        EvidenceEventType.values().filter { it != EvidenceEventType.E06 && it != EvidenceEventType.E07 }.forEach { event ->
            Button(
                onClick = { eventType = event },
                enabled = operator.allows(event),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("${event.code} ${event.label}") }
        }
        TaskHomePanel(operator) { kind -> taskKind = kind; screen = "tasks" }
        OutlinedButton(onClick = { screen = "inventory" }, enabled = operator.allows(EvidenceEventType.E07), modifier = Modifier.fillMaxWidth()) { Text("INVENTURA") }
        OutlinedButton(onClick = { screen = "history" }, modifier = Modifier.fillMaxWidth()) { Text("HISTORIE") }
        OutlinedButton(onClick = { screen = "export" }, modifier = Modifier.fillMaxWidth()) { Text("EXPORT DAT") }
        OutlinedButton(onClick = { screen = "live" }, modifier = Modifier.fillMaxWidth()) { Text("TEST SKENU") }
        OutlinedButton(onClick = { screen = "sync" }, modifier = Modifier.fillMaxWidth()) { Text("NASTAVENÍ SYNC") }
        OutlinedButton(onClick = { screen = "service" }, modifier = Modifier.fillMaxWidth()) { Text("SERVICE MODE") }
        OutlinedButton(onClick = { screen = "database" }, modifier = Modifier.fillMaxWidth()) { Text("TEST DATABÁZE") }
        GpsTestPanel(activity)
        RegistryTestBatchPanel()
    }
}

private fun granted(activity: ComponentActivity, permission: String) =
    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

private fun locationPermission(activity: ComponentActivity) = when {
    granted(activity, Manifest.permission.ACCESS_FINE_LOCATION) -> LocationPermissionState.PRECISE
    granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationPermissionState.APPROXIMATE
    else -> LocationPermissionState.NOT_GRANTED
}

@Composable
private fun EvidenceScan(
    activity: ComponentActivity,
    modifier: Modifier,
    operator: OperatorProfile,
    type: EvidenceEventType,
    onHome: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val engine = remember(activity) { DatabaseEngine(activity) }
    val readStore = remember(activity) { RegistryReadStore(activity) }
    var cameraGranted by remember(activity) { mutableStateOf(granted(activity, Manifest.permission.CAMERA)) }
    var locationState by remember(activity) { mutableStateOf(locationPermission(activity)) }
    var scan by remember { mutableStateOf<ScanResult?>(null) }
    var lookup by remember { mutableStateOf<InventoryLiveResult?>(null) }
    // Null while a fix is being measured; the session publishes a fix or the reason for none.
    var gps by remember { mutableStateOf<GpsResult?>(null) }
    var note by remember { mutableStateOf("") }
    val writing = remember { mutableStateOf(false) }
    val writeReceipt = remember { mutableStateOf<EvidenceWriteReceipt?>(null) }
    val writeError = remember { mutableStateOf<String?>(null) }
    val pendingRecord = remember { mutableStateOf<EventWriteRecord?>(null) }
    val acquisition = remember(activity) { GpsAcquisition(activity) }
    val session = remember(activity) {
        ScanLocationSession(start = acquisition::start, stop = { acquisition.cancel(false) }, publish = { gps = it })
    }
    val cameraRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
    val locationRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        locationState = locationPermission(activity)
    }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) cameraGranted = granted(activity, Manifest.permission.CAMERA)
            if (event == Lifecycle.Event.ON_STOP) session.cancel()
        }
        activity.lifecycle.addObserver(observer)
        CameraObserverDisposable(activity, observer, session)
    }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) locationState = locationPermission(activity)
        }
        activity.lifecycle.addObserver(observer)
        LocationPermissionDisposable(activity, observer)
    }
    fun reset() {
        session.reset()
        scan = null
        lookup = null
        note = ""
        writeReceipt.value = null
        writeError.value = null
        pendingRecord.value = null
    }
    BackHandler { if (!writing.value) onHome() }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("${type.code} ${type.label}", style = MaterialTheme.typography.headlineSmall)
        val current = scan
        val receipt = writeReceipt.value
        when {
            receipt != null -> {
                Text(if (receipt.inserted) "ULOŽENO" else "JIŽ ULOŽENO", style = MaterialTheme.typography.titleLarge)
                Text("Záznam: ${receipt.recordId}")
                Button(onClick = { reset() }, modifier = Modifier.fillMaxWidth(), content = mainDoneButtonText)
            }
            current == null && !cameraGranted -> {
                Text("Pro skenování je nutné povolit fotoaparát.")
                Button(onClick = { cameraRequest.launch(Manifest.permission.CAMERA) }, content = mainAllowCameraButtonText)
            }
            current == null -> {
                Text("Namiř fotoaparát na DataMatrix lůžka.")
                BedCamera(activity, Modifier.fillMaxWidth().size(320.dp), onScan = { result ->
                    scan = result
                    session.begin(result.parsed is Gs1Parser.Result.Success, activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                    scope.launch { lookup = withContext(Dispatchers.IO) { InventoryLiveCheck.verify(result.rawText, readStore::lookup) } }
                })
            }
            current.parsed is Gs1Parser.Result.Failure -> {
                Text(current.parsed.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = { reset() }) { Text("SKENOVAT ZNOVU") }
            }
            else -> {
                val identity = (current.parsed as Gs1Parser.Result.Success).identity
                Text("SN ${identity.serialNumber}", style = MaterialTheme.typography.titleLarge)
                Text("GTIN ${identity.gtin} · výroba ${identity.productionDateIso}")
                Text(
                    when (lookup?.status) {
                        null -> "OVĚŘUJI V REGISTRU…"
                        InventoryLiveStatus.FOUND -> "LŮŽKO V REGISTRU"
                        InventoryLiveStatus.NOT_FOUND -> "LŮŽKO NENÍ V REGISTRU"
                        InventoryLiveStatus.NOT_READY -> "REGISTR NENÍ PŘIPRAVEN"
                        InventoryLiveStatus.ERROR -> "CHYBA ČTENÍ REGISTRU"
                        InventoryLiveStatus.INVALID -> "NEPLATNÁ GS1 IDENTIFIKACE"
                    },
                )
                when (val location = gps) {
                    null -> {
                        Text("MĚŘÍM POLOHU…")
                        OutlinedButton(onClick = { session.cancel() }, content = mainClearLocationButtonText)
                    }
                    is GpsResult.Success -> Text("Poloha ±${location.fix.accuracyMeters.toInt()} m")
                    is GpsResult.Unavailable -> Text("Bez polohy (${location.reason.name})")
                }
                if (locationState == LocationPermissionState.NOT_GRANTED) {
                    OutlinedButton(
                        onClick = { locationRequest.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                        content = mainAllowLocationButtonText,
                    )
                }
                OutlinedTextField(note, { note = it }, label = mainNoteLabel, enabled = !writing.value, modifier = Modifier.fillMaxWidth())
                writeError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val fix = gps
                Button(
                    onClick = {
                        // A retry saves the same record again, so its id stays the same.
                        val record = pendingRecord.value ?: EventWriteRecord(
                            EvidenceRecord.create(identity, current.rawHex, current.scannedAtMillis, current.scanTimeZoneId, operator, taskLocation(checkNotNull(fix))),
                            EventDetails(type, note.takeUnless(String::isBlank)),
                        )
                        pendingRecord.value = record
                        writeError.value = null
                        writing.value = true
                        scope.launch { runEvidenceWrite({}, record, activity, engine, writeReceipt, writeError, pendingRecord, writing) }
                    },
                    enabled = fix != null && !writing.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (writing.value) "UKLÁDÁM…" else if (pendingRecord.value != null) "OPAKOVAT ULOŽENÍ" else "ULOŽIT") }
                TextButton(onClick = { reset() }, enabled = !writing.value) { Text("SKENOVAT ZNOVU") }
            }
        }
        TextButton(onClick = onHome, enabled = !writing.value) { Text("ZPĚT DO MENU") }
    }
}

/**
 * The Data Matrix camera of the task and inventory runs: the scan as an InventoryCapture; onPause
 * is called when the camera or the decoder fails.
 */
@Composable
internal fun InventoryConfirmedCamera(activity: ComponentActivity, modifier: Modifier, onCapture: (InventoryCapture) -> Unit, onPause: () -> Unit) =
    BedCamera(activity, modifier, { onCapture(InventoryCapture(it.rawText, it.rawHex, it.scannedAtMillis, it.scanTimeZoneId)) }, onPause)

/**
 * Shows the back camera and reports the first Data Matrix it decodes, with the symbol's bytes as
 * uppercase hex pairs, the scan time and zone, and the GS1 parse of its text; onError is called
 * once when the camera or the decoder fails.
 */
@Composable
internal fun BedCamera(activity: ComponentActivity, modifier: Modifier, onScan: (ScanResult) -> Unit, onError: () -> Unit = {}) {
    val previewView = remember(activity) { PreviewView(activity) }
    DisposableEffect(activity, previewView) {
        val disposed = Ref.BooleanRef()
        val processing = Ref.BooleanRef()
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()
        var decoded = false
        val mainExecutor = ContextCompat.getMainExecutor(activity)
        val preview = Preview.Builder().build()
        val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX).build())
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(mainExecutor) { frame ->
            val image = frame.image
            if (disposed.element || processing.element || decoded || image == null) {
                frame.close()
                return@setAnalyzer
            }
            processing.element = true
            scanner.process(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees)).addOnCompleteListener(mainExecutor) { task ->
                processing.element = false
                frame.close()
                // Disposal skipped closing the scanner while this frame was in flight.
                if (disposed.element) scanner.close()
                if (!task.isSuccessful && !disposed.element && !decoded) {
                    decoded = true
                    onError()
                }
                val barcode = if (task.isSuccessful && !disposed.element && !decoded) {
                    task.result.firstOrNull { it.format == Barcode.FORMAT_DATA_MATRIX && it.rawValue != null }
                } else null
                if (barcode != null) {
                    decoded = true
                    onScan(ScanResult(
                        barcode.rawValue,
                        barcode.rawBytes?.takeIf { it.isNotEmpty() }?.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) },
                        System.currentTimeMillis(),
                        TimeZone.getDefault().id,
                        Gs1Parser.parse(barcode.rawValue),
                    ))
                }
            }
        }
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            if (!disposed.element) try {
                provider.element = future.get()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                provider.element?.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (_: Exception) {
                onError()
            }
        }, mainExecutor)
        CameraPreviewDisposable(disposed, analysis, provider, preview, processing, scanner)
    }
    AndroidView(factory = { previewView }, modifier = modifier)
}
