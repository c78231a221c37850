/*
 * Drives one task run on screen: it loads a TaskExecutionView from TaskExecutionStore, lets the
 * operator scan bed DataMatrix codes, attach a location, place and result, and then finish or
 * abandon the run. Every write goes through the local submit helper, which runs the store call on
 * the IO dispatcher and replaces the whole view with the one returned, so the screen always
 * renders the store's latest answer instead of patching its own copy. Inventory runs measure one
 * location when the session starts and reuse it for every scan, while regular tasks measure a
 * fresh fix for each scan. GPS is started from an effect and from the scan handler, and stopped on
 * lifecycle stop, disposal, cancel buttons, successful saves and discards. The busy and measuring
 * flags gate nearly every button, so only one store write or measurement runs at a time.
 */
package com.lorvino.evidence

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

// Unavailable GPS reasons map onto the location status of the same name.
private fun taskLocation(gps: GpsResult): EvidenceLocation = when (gps) {
    is GpsResult.Success -> EvidenceLocation.Acquired(
        gps.fix.latitude,
        gps.fix.longitude,
        gps.fix.accuracyMeters,
        gps.fix.timestampMillis,
        gps.fix.provider,
        gps.fix.precisePermission,
    )
    is GpsResult.Unavailable -> EvidenceLocation.Unavailable(LocationStatus.valueOf(gps.reason.name))
}

/**
 * Shows the run of task id for the given operator; onClose is called when the operator leaves
 * normally or confirms discarding a pending scan.
 */
@Composable
fun TaskExecutionScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    operator: OperatorProfile,
    id: String,
    onClose: () -> Unit,
) {
    // The store and GPS helper are remembered per activity, so they survive recomposition but are
    // rebuilt if a different activity is passed.
    val store = remember(activity) { TaskExecutionStore(activity) }
    val gps = remember(activity) { GpsAcquisition(activity) }
    val scope = rememberCoroutineScope()
    // Collected as Compose state; each new value from TaskStore.changes restarts the refresh
    // effect below.
    val changes by TaskStore.changes.collectAsState()
    // receipts is indexed by task id when the finished status and the receipt line are drawn.
    val receipts = rememberTaskReceipts(activity, operator)
    // All screen state is keyed on id, so switching to another task resets it; busy starts true so
    // no button is usable before the first load finishes.
    var view by remember(id) { mutableStateOf<TaskExecutionView?>(null) }
    var busy by remember(id) { mutableStateOf(true) }
    var loaded by remember(id) { mutableStateOf(false) }
    var measuring by remember(id) { mutableStateOf(false) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    var message by remember(id) { mutableStateOf("") }
    // Incrementing reload restarts the load effect, which is how the retry and refresh buttons
    // reopen the task.
    var reload by remember(id) { mutableStateOf(0) }
    var scanPaused by remember(id) { mutableStateOf(false) }
    // capture holds the scan under review; while it is non-null the camera is not shown and the
    // finish controls are hidden.
    var capture by remember(id) { mutableStateOf<InventoryCapture?>(null) }
    var scanLocation by remember(id) { mutableStateOf<EvidenceLocation?>(null) }
    var bedNote by remember(id) { mutableStateOf("") }
    // outcome stays null for blank input, which keeps the save button disabled for regular tasks.
    var outcome by remember(id) { mutableStateOf<String?>(null) }
    var reason by remember(id) { mutableStateOf("") }
    var missingNote by remember(id) { mutableStateOf("") }
    var confirmIncomplete by remember(id) { mutableStateOf(false) }
    // pendingExit holds the confirm label of the discard dialog; a non-null value means the dialog
    // is shown.
    var pendingExit by remember(id) { mutableStateOf<String?>(null) }
    var finishing by remember(id) { mutableStateOf(false) }
    var abandoning by remember(id) { mutableStateOf(false) }
    // requestedSession remembers which session already had its start location requested, so the
    // measurement effect fires once per session.
    var requestedSession by remember(id) { mutableStateOf<String?>(null) }
    // The initial value comes from a synchronous permission check; it is then kept current by the
    // launcher result and by a re-check on every resume.
    var cameraGranted by remember(activity) {
        mutableStateOf(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> cameraGranted = granted }
    // The callback does nothing; this launcher only prompts for fine and coarse location from the
    // permission button, and the screen never reads the outcome.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    // Runs action on the IO dispatcher and stores the view it returns; onSuccess runs only after
    // that assignment, so callers clear their scan state only when the store accepted the write.
    fun submit(action: () -> TaskExecutionView, onSuccess: () -> Unit = {}) {
        scope.launch {
            busy = true
            error = null
            try {
                view = withContext(Dispatchers.IO) { action() }
                onSuccess()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A failure leaves the previous view in place; an exception without a message sets
                // error to null and so shows nothing.
                error = cause.message
            } finally {
                // Setting busy back to false also restarts the refresh effect, because busy is one
                // of its keys, so every submit is followed by a fresh open of the task.
                busy = false
            }
        }
    }

    // A scan in progress must be confirmed before the screen is left.
    fun leave() {
        // Ignored while a write or a measurement is running, which also keeps the back gesture
        // from closing the screen mid-operation.
        if (busy || measuring) return
        // Only an active run with an unsaved scan asks first; without a scan, or with a run that
        // is not active, the screen closes at once.
        if (capture != null && view?.run?.status == RunState.ACTIVE) {
            pendingExit = "Zahodit sken"
            return
        }
        onClose()
    }

    // The system back gesture follows the same rules as the Zpět button.
    BackHandler { leave() }
    // Initial load, rerun whenever id changes or reload is incremented.
    LaunchedEffect(id, reload) {
        busy = true
        loaded = false
        error = null
        try {
            view = withContext(Dispatchers.IO) { store.open(id, operator) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.message ?: "Úkol nelze otevřít."
        } finally {
            // loaded is set even on failure; the refresh effect still waits for a non-null view.
            loaded = true
            busy = false
        }
    }
    // Every task store change re-checks the loaded plan.
    LaunchedEffect(changes, busy, loaded) {
        // Skips the refresh before the first load, during any write and when the first load
        // failed, so it does not overwrite the view while a submit is in flight.
        if (!loaded || busy || view == null) return@LaunchedEffect
        try {
            view = withContext(Dispatchers.IO) { store.open(id, operator) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A failed refresh keeps the old view and only shows the message.
            error = cause.message ?: "Nelze ověřit aktuální plán."
        }
    }
    val current = view
    val run = current?.run
    // These values are recomputed on each recomposition from the current view.
    val isInventory = current?.plan?.kind == TaskKind.INVENTURA
    val cancelled = current?.plan?.status == TaskStatus.CANCELLED
    // active also needs operator.allows to accept the event of the plan kind; otherwise even an
    // active run is drawn in the read-only status branch.
    val active = run?.status == RunState.ACTIVE && !cancelled && current != null && operator.allows(current.plan.kind.event)
    val sessionId = run?.sessionId
    // Začátek inventury je důkaz přítomnosti na místě, takže se poloha měří
    // hned po spuštění. I nedostupná poloha se zapíše jako záznam `unavailable`.
    LaunchedEffect(sessionId, current?.inventoryLocation, active, busy, requestedSession) {
        // Fires only for an active inventory session with no recorded location yet, while nothing
        // else is running and this session was not already requested.
        if (active && isInventory && sessionId != null && current?.inventoryLocation == null &&
            !busy && !measuring && requestedSession != sessionId
        ) {
            // Marked before the measurement starts, so the restarts caused by busy changing during
            // the later submit do not request it again.
            requestedSession = sessionId
            measuring = true
            // When the activity is not at least started, no measurement is started and an
            // unavailable location with the CANCELLED status is written instead, so the session
            // still gets a location entry.
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                gps.start { result ->
                    measuring = false
                    // The result is written through submit; once the returned view carries
                    // inventoryLocation, the condition above no longer holds.
                    submit({ store.location(id, operator, taskLocation(result)) })
                }
            } else {
                measuring = false
                submit({ store.location(id, operator, EvidenceLocation.Unavailable(LocationStatus.CANCELLED)) })
            }
        }
    }
    // Keyed on the activity and the GPS helper, so the observer is re-registered if either of them
    // changes.
    DisposableEffect(activity, gps) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-reads the camera permission on every resume, since it may have been changed
                // outside the app while the screen was in the background.
                cameraGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            }
            if (event == Lifecycle.Event.ON_STOP) {
                // Stopping on ON_STOP keeps GPS off while the activity is in the background;
                // onDispose stops it again when the screen leaves composition.
                gps.stop()
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose {
            activity.lifecycle.removeObserver(observer)
            gps.stop()
        }
    }

    // Scan handler given to the camera; scans that arrive during a write or a measurement are
    // dropped.
    fun beginCapture(scanned: InventoryCapture) {
        if (busy || measuring) return
        capture = scanned
        bedNote = ""
        outcome = null
        message = ""
        error = null
        // Clearing first means a regular scan has no location until its own measurement reports
        // back.
        scanLocation = null
        if (isInventory) {
            // Inventory scans reuse the location measured at session start; the camera is only
            // reachable after that location exists.
            scanLocation = current?.inventoryLocation
        } else {
            measuring = true
            // Regular tasks measure per scan; the result only updates scanLocation and is written
            // later by the save button together with the record.
            gps.start { result ->
                measuring = false
                scanLocation = taskLocation(result)
            }
        }
    }

    Column(modifier.fillMaxSize().imePadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { leave() }, enabled = !busy && !measuring) { Text("Zpět") }
            // Finishes the whole activity without the discard confirmation that leave applies.
            TextButton(onClick = { activity.finish() }, enabled = !busy && !measuring) { Text("Zavřít") }
        }
        // current is null while loading or after a failed open; the text picks between the two
        // cases by busy.
        if (current == null) {
            Text(if (busy) "Načítám úkol…" else "Úkol nelze zahájit.")
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { reload++ }, enabled = !busy) { Text("Zkusit znovu") }
        } else {
            Text(current.plan.title, style = MaterialTheme.typography.titleLarge)
            Text("${current.plan.kind.label} | revize ${current.plan.revision}")
            // The counts come straight from the view; for example a plan of 10 with 3 found and 7
            // missing reads PLÁN 10 | HOTOVO 3 | ZBÝVÁ 7.
            Text("PLÁN ${current.expected.size} | HOTOVO ${current.found.size} | ZBÝVÁ ${current.missing.size}", style = MaterialTheme.typography.titleMedium)
            if (isInventory) Text("Mimo plán: ${current.extra.size} | Mimo registr: ${current.unknown.size}")
            if (message.isNotEmpty()) Text(message, color = Color(0xFF16803C))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // No run means the task has not been started or its plan was cancelled; only the first
            // case offers a refresh.
            if (run == null) {
                Text(if (cancelled) "Plán je zrušený." else "Úkol není zahájen.")
                if (!cancelled) Button(onClick = { reload++ }, enabled = !busy) { Text("Obnovit") }
            } else {
                // Everything interactive lives in this branch; any other run state falls through
                // to the read-only summary below.
                if (run.status == RunState.ACTIVE && !cancelled && active) {
                    // For inventory, scanning waits until the start location has been recorded,
                    // whether measured or written as unavailable.
                    if (isInventory && current.inventoryLocation == null) {
                        Text(if (measuring) "Získávám polohu inventury…" else "Poloha inventury zatím neuzavřena.")
                        if (measuring) {
                            Button(onClick = { gps.stop() }) { Text("Zrušit měření") }
                        } else if (!busy) {
                            // Clearing requestedSession changes a key of the measurement effect
                            // and lets its guard pass again, which starts a new measurement.
                            Button(onClick = { requestedSession = null; error = null }) { Text("Měřit znovu") }
                        }
                    } else {
                        val scanned = capture
                        if (scanned != null) {
                            // Any parse result other than Success leaves identity and registryKey
                            // null, and such a scan can only be discarded.
                            val identity = (Gs1Parser.parse(scanned.raw) as? Gs1Parser.Result.Success)?.identity
                            val registryKey = identity?.let { RegistryKey(it.gtin, it.serialNumber) }
                            // A bed already observed in this run is never saved twice.
                            val alreadyFound = registryKey != null && current.observed.any { it.key == registryKey }
                            // Inventory accepts any parsed bed, so beds outside the plan get
                            // recorded; regular tasks accept only beds listed in expected.
                            // Example: a parsed key missing from expected on a regular task gives
                            // canSave false and the not-in-plan text.
                            val canSave = registryKey != null && !alreadyFound && (isInventory || current.expected.contains(registryKey))
                            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                item {
                                    Text(
                                        if (registryKey == null) "Kód není DataMatrix lůžka."
                                        else "GTIN ${registryKey.gtin} | SN ${registryKey.serialNumber}",
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                }
                                if (alreadyFound) {
                                    item { Text("Lůžko už je v úkolu evidováno.") }
                                } else if (registryKey != null && !canSave) {
                                    item { Text("Lůžko není v plánu úkolu.") }
                                }
                                // Location, bed place and result are asked only for regular tasks;
                                // inventory saves with the scan alone.
                                if (canSave && !isInventory) {
                                    item { Text(if (measuring) "Získávám polohu…" else if (scanLocation != null) "Poloha zaznamenána." else "Poloha chybí.") }
                                    item {
                                        OutlinedTextField(
                                            value = bedNote,
                                            onValueChange = { bedNote = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !busy && !measuring,
                                            label = { Text("Umístění lůžka") },
                                        )
                                    }
                                    item {
                                        OutlinedTextField(
                                            value = outcome.orEmpty(),
                                            onValueChange = { outcome = it.ifBlank { null } },
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !busy && !measuring,
                                            label = { Text("Výsledek") },
                                        )
                                    }
                                }
                            }
                            if (measuring) {
                                Button(onClick = { gps.stop() }) { Text("Zrušit měření") }
                            }
                            // Lets the operator save without a fix by setting an unavailable
                            // CANCELLED location, which satisfies the location condition of the
                            // save button.
                            if (canSave && !isInventory && !busy && !measuring && scanLocation == null) {
                                OutlinedButton(onClick = { scanLocation = EvidenceLocation.Unavailable(LocationStatus.CANCELLED) }) {
                                    Text("Pokračovat bez polohy")
                                }
                            }
                            if (canSave) {
                                Button(
                                    onClick = {
                                        val location = scanLocation
                                        submit({ store.record(id, operator, scanned, location, bedNote, outcome) }) {
                                            // Runs only after the store returned a view, so a
                                            // failed save keeps the scan, place and result for
                                            // another try.
                                            message = "Záznam uložen."
                                            gps.stop()
                                            measuring = false
                                            capture = null
                                            scanLocation = null
                                            bedNote = ""
                                            outcome = null
                                            // Unpausing brings the camera back for the next bed.
                                            scanPaused = false
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy && !measuring &&
                                        (isInventory || scanLocation != null && bedNote.isNotBlank() && outcome != null),
                                ) { Text("Uložit (${current.found.size + 1}/${current.expected.size})") }
                            }
                            // Discards the scan without writing anything; the label reads Skenovat
                            // znovu when a regular task's scan could not be saved anyway.
                            OutlinedButton(
                                onClick = {
                                    gps.stop()
                                    measuring = false
                                    capture = null
                                    scanLocation = null
                                    bedNote = ""
                                    outcome = null
                                    scanPaused = false
                                    error = null
                                    pendingExit = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy && !measuring,
                            ) { Text(if (canSave || isInventory) "Zahodit sken" else "Skenovat znovu") }
                        } else if (!isInventory && current.missing.isEmpty()) {
                            // When a regular task has no missing beds, the camera is replaced by
                            // the completion text and only the finish controls remain.
                            Text("VŠECHNY PLÁNOVANÉ ÚKONY EVIDOVÁNY", color = Color(0xFF16803C))
                            Text("Nyní ukonči pracovní úkol.")
                            Spacer(Modifier.weight(1f))
                        } else if (!cameraGranted) {
                            // Without camera permission the preview is replaced by a request
                            // button whose result updates cameraGranted.
                            Button(onClick = { cameraLauncher.launch(Manifest.permission.CAMERA) }) { Text("Povolit fotoaparát") }
                        } else if (scanPaused) {
                            // scanPaused is set by the camera's second callback; it is cleared by
                            // this button or after a save or a discard.
                            Button(onClick = { scanPaused = false }, enabled = !busy) { Text("Pokračovat ve skenování") }
                        } else if (!busy) {
                            Text("Namiř fotoaparát na DataMatrix.")
                            // The camera receives beginCapture as its scan handler and a callback
                            // that sets scanPaused; it is hidden while busy, so the waiting text
                            // shows instead.
                            InventoryConfirmedCamera(activity, Modifier.weight(1f).fillMaxWidth(), ::beginCapture, { scanPaused = true })
                        } else {
                            Text("Čekám na potvrzení zápisu…")
                        }
                        // Abandon and finish controls appear only when no scan is pending.
                        if (scanned == null) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                OutlinedButton(
                                    onClick = {
                                        if (run.status == RunState.ACTIVE) {
                                            // The abandon dialog always opens with an empty
                                            // reason.
                                            reason = ""
                                            abandoning = true
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = !busy,
                                ) { Text(if (isInventory) "Přerušit inventuru" else "Přerušit úkol") }
                                if (!isInventory) {
                                    OutlinedButton(
                                        onClick = {
                                            locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                                        },
                                        modifier = Modifier.weight(1f),
                                        enabled = !busy,
                                    ) { Text("Oprávnění polohy") }
                                }
                            }
                            // Clears the discard state and earlier dialog input before opening the
                            // finish dialog, so old text or a ticked confirmation never carries
                            // over.
                            Button(
                                onClick = {
                                    capture = null
                                    pendingExit = null
                                    reason = ""
                                    missingNote = ""
                                    confirmIncomplete = false
                                    if (run.status == RunState.ACTIVE) finishing = true
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy && !measuring,
                            ) { Text(if (isInventory) "Ukončit inventuru" else "Ukončit úkol (zbývá ${current.missing.size})") }
                        }
                    }
                } else {
                    // Status text for the read-only branch, tried in order: a finished run uses
                    // this task's receipt through TaskFixPolicy.finishedLabel, then a cancelled
                    // run, then a cancelled plan, and last any other case, such as a run the
                    // operator may not execute.
                    val status = if (run.status == RunState.FINISHED) TaskFixPolicy.finishedLabel(receipts[id])
                    else if (run.status == RunState.CANCELLED) "UZAVŘENO PO ZRUŠENÍ"
                    else if (cancelled) "PLÁN ZRUŠEN – další skenování zakázáno"
                    else "Realizace není povolena."
                    Text(
                        status,
                        color = if (run.status == RunState.FINISHED) Color(0xFF16803C) else MaterialTheme.colorScheme.error,
                    )
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        receipts[id]?.let { receipt -> item { Text(receipt) } }
                        // Observed beds are listed for every run; missing ones only for regular
                        // runs that did not finish.
                        items(current.observed.toList()) { observation -> Text(observation.key.toString()) }
                        if (!isInventory && run.status != RunState.FINISHED) {
                            items(current.missing.toList()) { missing -> Text("CHYBÍ: $missing") }
                        }
                    }
                    // A cancelled plan whose run is still active can only be closed through the
                    // finish dialog; needsReason is false there because cancelled is true.
                    if (cancelled && run.status == RunState.ACTIVE) {
                        Button(
                            onClick = {
                                capture = null
                                pendingExit = null
                                reason = ""
                                missingNote = ""
                                confirmIncomplete = false
                                if (run.status == RunState.ACTIVE) finishing = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && !measuring,
                        ) { Text("Uzavřít zrušený úkol") }
                    }
                }
                // Discard confirmation opened by leave; confirming clears all scan and dialog
                // state and then closes the screen.
                pendingExit?.let { exit ->
                    AlertDialog(
                        onDismissRequest = { pendingExit = null },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    gps.stop()
                                    measuring = false
                                    capture = null
                                    scanLocation = null
                                    bedNote = ""
                                    outcome = null
                                    scanPaused = false
                                    error = null
                                    reason = ""
                                    missingNote = ""
                                    confirmIncomplete = false
                                    finishing = false
                                    pendingExit = null
                                    onClose()
                                },
                            ) { Text(exit) }
                        },
                        dismissButton = { TextButton(onClick = { pendingExit = null }) { Text("Zůstat") } },
                        title = { Text("Opustit rozpracovaný sken?") },
                        text = { Text("Naskenovaný záznam nebude uložen.") },
                    )
                }
                if (finishing || abandoning) {
                    // The mode is copied into a local value so the confirm callback keeps the mode
                    // that was shown, even though finishing and abandoning are cleared on success.
                    val finish = finishing
                    // Unknown beds count as incomplete just like missing ones, but needsReason
                    // below also requires a regular task.
                    val incomplete = current.missing.isNotEmpty() || current.unknown.isNotEmpty()
                    // An incomplete regular task can only be finished with an explained and confirmed gap.
                    val needsReason = finish && !cancelled && !isInventory && incomplete
                    // Dismissing only closes the dialog; the typed reason and note stay until the
                    // next open resets them.
                    AlertDialog(
                        onDismissRequest = { finishing = false; abandoning = false },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    submit({
                                        // When finishing, the reason field is passed as the note
                                        // together with missingNote; when abandoning, it is the
                                        // abandon reason.
                                        if (finish) store.finish(id, operator, reason, missingNote)
                                        else store.abandon(id, operator, reason)
                                    }) {
                                        finishing = false
                                        abandoning = false
                                    }
                                },
                                enabled = !busy && if (finish) {
                                    // Finishing is allowed at once when no gap reason is needed;
                                    // otherwise the checkbox must be ticked and missingNote must
                                    // be non-blank. Example: a regular task with 2 missing beds
                                    // and an empty gap note keeps Ukončit disabled.
                                    !needsReason || confirmIncomplete && missingNote.isNotBlank()
                                } else {
                                    // Abandoning always needs a non-blank reason.
                                    reason.isNotBlank()
                                },
                            ) { Text(if (finish) "Ukončit" else "Přerušit") }
                        },
                        dismissButton = { TextButton(onClick = { finishing = false; abandoning = false }) { Text("Zpět") } },
                        title = { Text(if (!finish) "Přerušit úkol?" else if (needsReason) "Ukončit neúplný úkol?" else "Ukončit úkol?") },
                        text = {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (finish) {
                                    // Inventory shows the extra and unknown counts; regular tasks
                                    // show the missing and unknown counts.
                                    Text(
                                        if (isInventory) "Mimo plán: ${current.extra.size} | Mimo registr: ${current.unknown.size}"
                                        else "ZBÝVÁ ${current.missing.size} | MIMO REGISTR ${current.unknown.size}",
                                    )
                                    if (needsReason) {
                                        OutlinedTextField(
                                            value = missingNote,
                                            onValueChange = { missingNote = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Důvod neúplného ukončení") },
                                        )
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Checkbox(checked = confirmIncomplete, onCheckedChange = { confirmIncomplete = it })
                                            Text("Potvrzuji neúplné ukončení")
                                        }
                                    }
                                }
                                // Shared field: an optional note when finishing, a required reason
                                // when abandoning.
                                OutlinedTextField(
                                    value = reason,
                                    onValueChange = { reason = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text(if (finish) "Poznámka" else "Důvod přerušení") },
                                )
                            }
                        },
                    )
                }
                // Goes through leave, so an unsaved scan on an active run still asks for
                // confirmation.
                OutlinedButton(
                    onClick = { leave() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && !measuring,
                ) { Text(if (run.status == RunState.ACTIVE) "Odejít" else "Zavřít úkol") }
            }
        }
    }
}
