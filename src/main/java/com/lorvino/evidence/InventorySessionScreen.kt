/*
 * The standalone inventory (E07 outside a task). It resumes this app instance's open session or
 * starts one, fixes the session location once (a GPS fix, or no GPS after a failed measurement),
 * scans beds with the camera one at a time, keeps the inventory note and finishes the session.
 * Leaving to the menu keeps an open session, which the next visit resumes. The file is not named
 * after the composable, because ComposableSingletonsInventoryCompleteScreen holds its labels.
 */
package com.lorvino.evidence

import android.Manifest
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lorvino.evidence.ComposableSingletonsInventoryCompleteScreen as InventoryLabels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the whole session view in remembered state. progress holds the store's latest answer, and
 * busy gates every write and every way out. receipt, good, feedback and bedNote are handed as
 * holders to submitInventoryScan, which updates them after a scan. Once the first resume sets
 * loaded, a single when picks the view from the session: none, finished, waiting for a location,
 * or scanning. Store writes go through act or scan, which both mark busy before launching. A GPS
 * fix reaches the store through measure and then act.
 */
@Composable
fun InventoryCompleteScreen(activity: ComponentActivity, modifier: Modifier, operator: OperatorProfile, onHome: () -> Unit) {
    val store = remember(activity) { InventoryStore(activity) }
    // One GPS helper per activity; its results arrive through the callback given in measure.
    val gps = remember(activity) { GpsAcquisition(activity) }
    // Null when the device gives no tone output; playTone then stays silent.
    val tone = remember(activity) {
        try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) } catch (_: RuntimeException) { null }
    }
    val scope = rememberCoroutineScope()
    // Null until loaded and while no session is open.
    val progress = remember { mutableStateOf<InventoryProgress?>(null) }
    // The last scan's receipt; while it is shown the camera waits for DALŠÍ SKEN.
    val receipt = remember { mutableStateOf<InventoryScanReceipt?>(null) }
    // Whether the shown receipt is a success; it picks the feedback colour.
    val good = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    val bedNote = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf<String?>(null) }
    // Starts true so no button acts before the first resume finishes.
    val busy = remember { mutableStateOf(true) }
    // Set only by a successful resume and never cleared, so a later failure keeps the session
    // view.
    var loaded by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    var measuring by remember { mutableStateOf(false) }
    // The last unavailable GPS result. While it is set, the automatic measuring does not run again
    // and the without-GPS button is offered.
    var gpsFailure by remember { mutableStateOf<GpsResult.Unavailable?>(null) }
    // Set by the camera's failure callback; the camera stays hidden until retry clears it.
    var cameraPaused by remember { mutableStateOf(false) }
    var editingNote by remember { mutableStateOf(false) }
    var inventoryNote by remember { mutableStateOf("") }
    // Read again on each ON_RESUME, so a permission granted in system settings is picked up.
    var cameraGranted by remember(activity) { mutableStateOf(hasInventoryCameraPermission(activity)) }
    val cameraRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }

    // Runs a store call that returns the session's progress on the IO dispatcher.
    fun act(action: () -> InventoryProgress) {
        // busy is set before the launch, so buttons disable in the same frame and scan ignores new
        // codes.
        busy.value = true
        failure.value = null
        scope.launch {
            try {
                // progress takes the store's new state only on success. A failure leaves the old
                // progress and shows its message.
                progress.value = withContext(Dispatchers.IO) { runProgressAction(action) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                failure.value = cause.message ?: "Zápis selhal."
            } finally {
                // Cleared in finally, so busy also ends after an error or a cancellation.
                busy.value = false
            }
        }
    }

    // A fix is stored at once; a failure waits for the operator to measure again or go on without GPS.
    fun measure(id: String) {
        // measuring hides the retry buttons until the callback arrives. The earlier failure is
        // cleared so its text and buttons disappear.
        measuring = true
        gpsFailure = null
        // The callback ends measuring before either branch, so the failure branch can show its
        // buttons at once.
        gps.start { result ->
            measuring = false
            when (result) {
                is GpsResult.Success -> act { store.location(operator, id, taskLocation(result)) }
                is GpsResult.Unavailable -> gpsFailure = result
            }
        }
    }
    // The permission result is not inspected. Measuring runs again for the current session, and
    // its own result decides what is shown.
    val locationRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        progress.value?.session?.let { measure(it.sessionId) }
    }

    fun scan(id: String, capture: InventoryCapture) {
        // A code decoded during a save is dropped rather than queued.
        if (busy.value) return
        busy.value = true
        failure.value = null
        // bedNote.value is read at the moment of the scan. The holders, not their values, are
        // passed so submitInventoryScan can update the screen state.
        scope.launch { submitInventoryScan(store, operator, id, capture, bedNote.value, progress, receipt, good, feedback, bedNote, tone, failure, busy) }
    }

    fun leave() {
        // Leaving is ignored while busy, so a write in flight keeps its screen.
        if (!busy.value) onHome()
    }

    // System back goes through the same busy check as the MENU buttons.
    BackHandler { leave() }
    // Runs on entry and again for each retry after a failed first load.
    LaunchedEffect(reload) {
        busy.value = true
        failure.value = null
        try {
            progress.value = withContext(Dispatchers.IO) { store.resume(operator) }
            // The editable inventory note starts from what the session already stores.
            inventoryNote = progress.value?.session?.note.orEmpty()
            loaded = true
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            failure.value = cause.message ?: "Inventuru nelze načíst."
        } finally {
            busy.value = false
        }
    }
    val current = progress.value
    val session = current?.session
    // An open session without a location is measured once when it appears, also on a resume.
    LaunchedEffect(session?.sessionId, session?.location == null) {
        if (session?.status == InventoryStatus.OPEN && session.location == null && !measuring && gpsFailure == null) {
            measure(session.sessionId)
        }
    }
    // The observer keeps cameraGranted in step with the system after the app resumes.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) cameraGranted = hasInventoryCameraPermission(activity)
        }
        activity.lifecycle.addObserver(observer)
        // InventoryDisposable's result runs when the activity changes or the screen leaves
        // composition; it receives the observer, the GPS helper and the tone.
        InventoryDisposable(activity, observer, gps, tone)
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header's MENU goes through leave, so it also waits while busy.
        EventScanHeader(EvidenceEventType.E07, ::leave)
        failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // Before the first successful resume, this shows a loading text while busy. Otherwise
            // it offers a retry that restarts the resume effect.
            !loaded -> if (busy.value) {
                Text("NAČÍTÁM INVENTURU…")
            } else {
                Button(onClick = { reload++ }, content = InventoryLabels.inventoryRetryButtonText)
            }
            session == null -> {
                Text("Žádná rozpracovaná inventura.")
                // Start is disabled while busy; its result becomes the new progress.
                Button(onClick = { act { store.start(operator) } }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = InventoryLabels.inventoryStartButtonText)
                OutlinedButton(onClick = ::leave, modifier = Modifier.fillMaxWidth(), content = InventoryLabels.inventoryBackToMenuButtonText)
            }
            // Shows the final bed count from the store's last answer.
            session.status == InventoryStatus.FINISHED -> {
                Text("INVENTURA UKONČENA", style = MaterialTheme.typography.titleLarge)
                Text("Naskenováno lůžek: ${current.count}")
                Button(onClick = onHome, modifier = Modifier.fillMaxWidth(), content = InventoryLabels.inventoryBackToMenuButtonText)
            }
            session.location == null -> {
                // Shown while the measurement runs and while act stores the fix.
                if (measuring || busy.value) {
                    Text("MĚŘÍM POLOHU INVENTURY…")
                } else {
                    gpsFailure?.let { Text("Poloha není dostupná (${it.reason.name}).") }
                    Button(
                        onClick = {
                            if (gpsFailure?.reason == GpsResult.Reason.NO_PERMISSION) {
                                locationRequest.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                            } else {
                                measure(session.sessionId)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = InventoryLabels.inventoryRetryGpsButtonText,
                    )
                    // The session can be fixed without GPS only after a failed measurement; the
                    // stored location is built from that failure.
                    gpsFailure?.let { unavailable ->
                        OutlinedButton(
                            onClick = { act { store.location(operator, session.sessionId, taskLocation(unavailable)) } },
                            modifier = Modifier.fillMaxWidth(),
                            content = InventoryLabels.inventoryWithoutGpsButtonText,
                        )
                    }
                }
                OutlinedButton(onClick = ::leave, modifier = Modifier.fillMaxWidth(), content = InventoryLabels.inventoryLeaveButtonText)
            }
            else -> {
                val location = session.location
                // Any location other than Acquired is read as Unavailable and shows its reason
                // name. Accuracy is truncated to whole metres, so 4.9 shows as ±4 m.
                Text(
                    if (location is EvidenceLocation.Acquired) "Poloha inventury ±${location.accuracyMeters.toInt()} m"
                    else "Inventura bez GPS (${(location as EvidenceLocation.Unavailable).reason.name})",
                )
                Text("Naskenováno lůžek: ${current.count}", style = MaterialTheme.typography.titleMedium)
                // The scanned serials are listed comma-separated, as the store returns them.
                if (current.serials.isNotEmpty()) Text(current.serials.joinToString(", "))
                val last = receipt.value
                // One state shows at a time, in this order: the last receipt, a save in progress,
                // a failure or paused camera, a missing permission, then the live camera.
                when {
                    last != null -> {
                        Text(
                            feedback.value,
                            style = MaterialTheme.typography.titleLarge,
                            color = if (good.value) Color(0xFF16803C) else MaterialTheme.colorScheme.error,
                        )
                        // Clearing the receipt is what brings the camera back for the next bed.
                        Button(onClick = { receipt.value = null }, modifier = Modifier.fillMaxWidth(), content = inventoryScanButtonText)
                    }
                    busy.value -> Text("UKLÁDÁM…")
                    // The camera is hidden after any failure; retry clears both the message and
                    // the pause.
                    failure.value != null || cameraPaused -> {
                        if (cameraPaused) Text("Fotoaparát nebo dekódování selhalo.", color = MaterialTheme.colorScheme.error)
                        Button(
                            onClick = {
                                failure.value = null
                                cameraPaused = false
                            },
                            content = InventoryLabels.inventoryRetryButtonText,
                        )
                    }
                    !cameraGranted -> {
                        Text("Pro skenování je nutné povolit fotoaparát.")
                        Button(onClick = { cameraRequest.launch(Manifest.permission.CAMERA) }, content = InventoryLabels.inventoryAllowCameraButtonText)
                    }
                    else -> {
                        Text("Namiř fotoaparát na DataMatrix lůžka.")
                        // A confirmed code goes to scan for this session; a camera or decoder
                        // error pauses it.
                        InventoryConfirmedCamera(activity, Modifier.fillMaxWidth().size(320.dp), { scan(session.sessionId, it) }, { cameraPaused = true })
                    }
                }
                // The bed note goes with the next saved bed and is cleared once that bed is saved.
                OutlinedTextField(bedNote.value, { bedNote.value = it }, label = InventoryLabels.inventoryBedNoteLabel, modifier = Modifier.fillMaxWidth())
                // The note is edited locally and stored through act only when the done button is
                // pressed. Finish, though, sends inventoryNote as currently typed, even with the
                // editor still open.
                if (editingNote) {
                    OutlinedTextField(inventoryNote, { inventoryNote = it }, label = InventoryLabels.inventoryNoteLabel, modifier = Modifier.fillMaxWidth())
                    Button(
                        onClick = {
                            editingNote = false
                            act { store.note(operator, session.sessionId, inventoryNote) }
                        },
                        enabled = !busy.value,
                        content = InventoryLabels.inventoryNoteDoneButtonText,
                    )
                } else {
                    OutlinedButton(onClick = { editingNote = true }, content = InventoryLabels.inventoryNoteButtonText)
                }
                // The inventory note is the operator's summary of the finished session.
                Button(
                    onClick = { act { store.finish(operator, session.sessionId, inventoryNote) } },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = InventoryLabels.inventoryFinishButtonText,
                )
                // Shown during scanning too, and like the other leave buttons it does nothing
                // while busy.
                OutlinedButton(onClick = ::leave, modifier = Modifier.fillMaxWidth(), content = InventoryLabels.inventoryLeaveButtonText)
            }
        }
    }
}
