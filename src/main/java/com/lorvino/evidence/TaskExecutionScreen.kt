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
/*
 * Top-level helpers hold the Compose state logic of a task-execution screen. Small getters and
 * setters wrap single MutableState values. submit runs a blocking action on the IO dispatcher and
 * publishes the view it returns. close decides whether to close now or record a pending close.
 * resetScan clears all scan state, and the lifecycle helpers re-read camera permission on resume
 * and cancel GPS acquisition on stop or dispose. The submitting flag is shared: submit sets it for
 * the whole run, and close refuses to act while it is set.
 */
/*
 * Private helpers for a task execution screen: a capture handler, click handlers that hand off to
 * close, sync, retry and finish logic, and LazyList builders for the task result. Screen state
 * comes in as MutableState holders owned by the caller, so every handler changes that state
 * directly. The result list shows expected keys as OK or CHYBÍ, then the extra keys and the
 * unknown GTINs, each sorted with taskItemOrder.
 */
/*
 * Provides the labels and click handlers for a task execution screen. Each handler works on
 * Compose MutableState holders passed in by the caller instead of owning state. When a click would
 * throw away unsaved work, the handler stores a pending action string ("scan" or "finish") instead
 * of acting, and CloseOrFinishButton later completes it. Saving snapshots the note, location and
 * scan, then launches a coroutine, with a saving flag that blocks repeat clicks.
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
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope

// Unavailable GPS reasons map onto the location status of the same name.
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
    val busyState = remember(id) { mutableStateOf(true) }
    var busy by busyState
    var loaded by remember(id) { mutableStateOf(false) }
    val measuringState = remember(id) { mutableStateOf(false) }
    var measuring by measuringState
    var error by remember(id) { mutableStateOf<String?>(null) }
    var message by remember(id) { mutableStateOf("") }
    // Incrementing reload restarts the load effect, which is how the retry and refresh buttons
    // reopen the task.
    var reload by remember(id) { mutableStateOf(0) }
    var scanPaused by remember(id) { mutableStateOf(false) }
    // capture holds the scan under review; while it is non-null the camera is not shown and the
    // finish controls are hidden.
    var capture by remember(id) { mutableStateOf<InventoryCapture?>(null) }
    val scanLocationState = remember(id) { mutableStateOf<EvidenceLocation?>(null) }
    var scanLocation by scanLocationState
    val bedNoteState = remember(id) { mutableStateOf("") }
    var bedNote by bedNoteState
    // outcome stays null until a result is chosen, which keeps the save button disabled for regular tasks.
    val outcomeState = remember(id) { mutableStateOf<String?>(null) }
    var outcome by outcomeState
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
                // A failure leaves the previous view in place; an exception without a message
                // shows the fixed text.
                error = cause.message ?: "Operace nebyla potvrzena."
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
            view = withContext(Dispatchers.IO) { TaskExecutionViewOrStart().invoke(store, id, operator) }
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
            view = withContext(Dispatchers.IO) { TaskExecutionViewOrStart().invoke(store, id, operator) }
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
                gps.cancel()
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose {
            activity.lifecycle.removeObserver(observer)
            gps.cancel(false)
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
                            Button(onClick = { gps.cancel() }) { Text("Zrušit měření") }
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
                                // Location, work description and the coded result are asked only
                                // for regular tasks; inventory saves with the scan alone.
                                if (canSave && !isInventory) {
                                    item { EvidenceDetails(false, current, bedNoteState, outcomeState, busyState, measuringState, scanLocationState) }
                                }
                            }
                            if (measuring) {
                                Button(onClick = { gps.cancel() }) { Text("Zrušit měření") }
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
                                        var saved = ""
                                        submit({ store.capture(id, operator, scanned, bedNote, location, outcome).also { saved = it.message }.view }) {
                                            // Runs only after the store returned a view, so a
                                            // failed save keeps the scan, place and result for
                                            // another try.
                                            message = saved
                                            gps.cancel()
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
                                    gps.cancel()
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
                                    gps.cancel()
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
                                        if (finish) store.finish(id, operator, reason, cancelled, missingNote)
                                        else store.note(id, operator, reason)
                                    }) {
                                        finishing = false
                                        abandoning = false
                                        // An interrupted run stays active with its reason and is
                                        // resumed from the task list.
                                        if (!finish) onClose()
                                    }
                                },
                                enabled = !busy && if (finish) {
                                    // Finishing is allowed at once for a complete or cancelled
                                    // task; an incomplete inventory needs the note, and an
                                    // incomplete regular task the ticked checkbox and a non-blank
                                    // missingNote. Example: a regular task with 2 missing beds
                                    // and an empty gap note keeps Ukončit disabled.
                                    TaskFixPolicy.canFinish(isInventory, incomplete, cancelled, reason, missingNote, confirmIncomplete)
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

/**
 * Each one-line helper only reads or writes a single MutableState's value; any write triggers
 * recomposition of composables that read that state.
 */
private fun getView(state: MutableState<TaskExecutionView?>) = state.value

private fun isSubmitting(state: MutableState<Boolean>) = state.value

internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isClosing(state: MutableState<Boolean>) = state.value

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>) = state.value

private fun getStatus(state: MutableState<String>) = state.value

private fun getStep(state: MutableState<Int>) = state.value

private fun setStep(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isScanning(state: MutableState<Boolean>) = state.value

private fun setScanning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCapture(state: MutableState<InventoryCapture?>) = state.value

private fun getLocation(state: MutableState<EvidenceLocation?>) = state.value

private fun getBarcode(state: MutableState<String>) = state.value

private fun getPhotoPath(state: MutableState<String?>) = state.value

private fun getFinishMessage(state: MutableState<String>) = state.value

private fun getFinishNote(state: MutableState<String>) = state.value

private fun isSaving(state: MutableState<Boolean>) = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingAction(state: MutableState<String>) = state.value

private fun isFinishVisible(state: MutableState<Boolean>) = state.value

private fun setFinishVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDialogOpen(state: MutableState<Boolean>) = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLastNote(state: MutableState<String>) = state.value

private fun isCameraGranted(state: MutableState<Boolean>) = state.value

private fun setCameraGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setView(state: MutableState<TaskExecutionView?>, value: TaskExecutionView?) { state.value = value }
private fun setFinishMessage(state: MutableState<String>, value: String) { state.value = value }
private fun setFinishNote(state: MutableState<String>, value: String) { state.value = value }
private fun setPendingAction(state: MutableState<String?>, value: String?) { state.value = value }
private fun setCapture(state: MutableState<InventoryCapture?>, value: InventoryCapture?) { state.value = value }
private fun setLocation(state: MutableState<EvidenceLocation?>, value: EvidenceLocation?) { state.value = value }
private fun setBarcode(state: MutableState<String>, value: String) { state.value = value }
private fun setPhotoPath(state: MutableState<String?>, value: String?) { state.value = value }
private fun isAcquiringGps(state: MutableState<Boolean>) = state.value
private fun setAcquiringGps(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun lastCapture(state: MutableState<InventoryCapture?>) = state.value
private fun setLastCapture(state: MutableState<InventoryCapture?>, value: InventoryCapture?) { state.value = value }
private fun setScanMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setGtinLabel(state: MutableState<String?>, value: String?) { state.value = value }
private fun setCaptureLocation(state: MutableState<EvidenceLocation?>, value: EvidenceLocation?) { state.value = value }
private fun setNoteText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setGs1Text(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDialogText(state: MutableState<String?>, value: String?) { state.value = value }
private fun retryCount(state: MutableState<Int>) = state.value
private fun setRetryCount(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Stores a new camera-permission result; the next ON_RESUME in onLifecycleEvent overwrites it with
 * a fresh permission check.
 */
internal fun onCameraGrantedChange(state: MutableState<Boolean>, value: Boolean) {
    setCameraGranted(state, value)
}

internal fun onMapIgnored(map: Map<String, Boolean>) = Unit

/**
 * Runs the action on the IO dispatcher, applies the returned view and passes it to [after],
 * or surfaces the failure message.
 */
private fun submit(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    view: MutableState<TaskExecutionView?>,
    action: () -> TaskExecutionView,
    after: (TaskExecutionView) -> Unit = {}
) {
    // Re-entry guard: a second call while an action is still running returns at once and is not
    // queued.
    if (isSubmitting(submitting)) return
    setSubmitting(submitting, true)
    // Clears the previous failure so a stale message does not stay visible during the new attempt.
    setError(error, null)
    scope.launch {
        try {
            // The blocking action runs off the caller's thread; setView and after run only after
            // withContext returns, back on the launching scope's dispatcher.
            val result = withContext(Dispatchers.IO) { action() }
            setView(view, result)
            after(result)
        } catch (e: CancellationException) {
            // Rethrowing lets scope cancellation end the coroutine without being shown as an
            // error; the finally block still resets the flag.
            throw e
        } catch (e: Exception) {
            // An exception with a null message falls back to the fixed text.
            setError(error, e.message ?: "Operace nebyla potvrzena.")
        } finally {
            // Runs after success, failure and cancellation alike, so the submitting guard is
            // always released.
            setSubmitting(submitting, false)
        }
    }
}

private fun openFinish(
    message: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
    finishVisible: MutableState<Boolean>,
    defaultMessage: String,
) {
    // Each opening reseeds the message with the default, empties the note and clears saving, so
    // values from an earlier dialog do not carry over.
    setFinishMessage(message, defaultMessage)
    setFinishNote(note, "")
    setSaving(saving, false)
    setFinishVisible(finishVisible, true)
}

private fun close(
    onClose: () -> Unit,
    submitting: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    capture: MutableState<InventoryCapture?>,
    view: MutableState<TaskExecutionView?>,
    pendingAction: MutableState<String?>,
) {
    // Closing is ignored while a submission runs or while the closing flag is set.
    if (isSubmitting(submitting) || isClosing(closing)) return
    // The safe call makes a missing view or plan compare as non-INVENTURA. For example, with a
    // capture present and view null, the close is deferred rather than performed.
    if (getCapture(capture) != null && getView(view)?.plan?.kind != TaskKind.INVENTURA) {
        // Outside an inventory, an open capture defers the close to a pending action.
        setPendingAction(pendingAction, "close")
        return
    }
    // Reached only when there is no open capture or the plan kind is INVENTURA.
    onClose()
}

internal fun resetScan(
    acquisition: GpsAcquisition,
    capture: MutableState<InventoryCapture?>,
    location: MutableState<EvidenceLocation?>,
    barcode: MutableState<String>,
    photoPath: MutableState<String?>,
    locked: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Cancels the acquisition with false as the argument, then returns every scan field to empty:
    // no capture, location or photo, a blank barcode, unlocked, not scanning and no error.
    acquisition.cancel(false)
    setCapture(capture, null)
    setLocation(location, null)
    setBarcode(barcode, "")
    setPhotoPath(photoPath, null)
    setLocked(locked, false)
    setScanning(scanning, false)
    setError(error, null)
}

internal fun onCloseClick(
    onClose: () -> Unit,
    submitting: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    capture: MutableState<InventoryCapture?>,
    view: MutableState<TaskExecutionView?>,
    pendingAction: MutableState<String?>,
) {
    // Delegates to close, so the same submitting, closing and capture checks apply to the button.
    close(onClose, submitting, closing, capture, view, pendingAction)
}

/**
 * Keeps the camera permission in sync with the activity lifecycle: re-reads it on resume and
 * cancels the GPS acquisition on stop.
 */
internal fun disposableLifecycleObserver(
    activity: ComponentActivity,
    acquisition: GpsAcquisition,
    cameraGranted: MutableState<Boolean>,
    effectScope: androidx.compose.runtime.DisposableEffectScope
): androidx.compose.runtime.DisposableEffectResult {
    // Every lifecycle event is forwarded to onLifecycleEvent, which acts only on ON_RESUME and
    // ON_STOP.
    val observer = androidx.lifecycle.LifecycleEventObserver { _: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event ->
                    onLifecycleEvent(activity, acquisition, cameraGranted, event)
                }
    activity.lifecycle.addObserver(observer)
    // Removes the observer so it does not outlive the effect, and cancels any acquisition that is
    // still running.
    return effectScope.onDispose {
        activity.lifecycle.removeObserver(observer)
        acquisition.cancel()
    }
}

internal fun onLifecycleEvent(activity: ComponentActivity, acquisition: GpsAcquisition, cameraGranted: MutableState<Boolean>, event: androidx.lifecycle.Lifecycle.Event) {
    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
        // Permission is re-checked on every resume because the user can change it in system
        // settings while the activity is in the background.
        val granted = android.content.pm.PackageManager.PERMISSION_GRANTED == androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        setCameraGranted(cameraGranted, granted)
    }
    if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP) {
        // Stops GPS acquisition whenever the activity leaves the foreground.
        acquisition.cancel()
    }
}

private fun beginCapture(
    scanning: Boolean,
    view: TaskExecutionView?,
    gpsAcquisition: GpsAcquisition,
    busy: MutableState<Boolean>,
    acquiringGps: MutableState<Boolean>,
    lastCapture: MutableState<InventoryCapture?>,
    scanMessage: MutableState<String?>,
    catalogueHint: MutableState<String?>,
    captureLocation: MutableState<EvidenceLocation?>,
    noteText: MutableState<String?>,
    gs1Sheet: MutableState<String?>,
    capture: InventoryCapture,
) {
    // New captures are dropped while busy or while a GPS fix is running, so two captures never
    // overlap.
    if (isBusy(busy) || isAcquiringGps(acquiringGps)) return
    // Only one capture is held at a time, and it must be cleared before another is accepted.
    if (lastCapture(lastCapture) != null) return
    setLastCapture(lastCapture, capture)
    // Fields left over from the previous capture are reset before any GPS request, so an old
    // location or note is not attached to this capture.
    setScanMessage(scanMessage, "")
    setGtinLabel(catalogueHint, null)
    setCaptureLocation(captureLocation, null)
    setNoteText(noteText, "")
    setGs1Text(gs1Sheet, null)
    // GPS se zjišťuje jen pro očekávanou, dosud nezaznamenanou položku úkolu.
    val parsed = (Gs1Parser.parse(capture.raw) as? Gs1Parser.Result.Success)?.identity
    // The key exists only when parsing succeeds; a failed parse leaves it null, so inTask is false
    // and no GPS starts.
    val key = parsed?.let { RegistryKey(it.gtin, it.serialNumber) }
    val inTask = key != null && view?.expected?.contains(key) == true
    // For example, while scanning, or when the expected key is already in observed, no GPS fix is
    // requested.
    if (!scanning && inTask && view?.observed.orEmpty().none { it.key == key }) {
        setAcquiringGps(acquiringGps, true)
        // acquiringGps stays true until this callback runs, so the check at the top blocks new
        // captures until a location is set.
        gpsAcquisition.start { gps ->
            setCaptureLocation(captureLocation, taskLocation(gps))
            setAcquiringGps(acquiringGps, false)
        }
    }
}

private fun closeClicked(
    onClose: () -> Unit,
    submitting: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    capture: MutableState<InventoryCapture?>,
    view: MutableState<TaskExecutionView?>,
    pendingAction: MutableState<String?>,
) {
    close(
        onClose,
        submitting,
        closing,
        capture,
        view,
        pendingAction,
    )
}

private fun startSyncClicked(activity: ComponentActivity) {
    AndroidSync.start(activity)
}

private fun bumpRetryOne(retryCount: MutableState<Int>) {
    setRetryCount(retryCount, retryCount(retryCount) + 1)
}

private fun bumpRetryTwo(retryCount: MutableState<Int>) {
    setRetryCount(retryCount, retryCount(retryCount) + 1)
}

private fun LazyListScope.taskResultItems(
    finished: Boolean,
    run: TaskRun,
    view: TaskExecutionView,
    statuses: Map<String, String>,
    status: String,
) {
    item {
        Text("VÝSLEDEK | revize zahájení ${run.revision}")
        // The receipt label appears only for runs that are not ACTIVE; a status missing from
        // statuses passes null to receiptLabel.
        if (run.status != RunState.ACTIVE) {
            Text(TaskStatusPresentation.receiptLabel(statuses[status]))
        }
    }
    if (!finished && run.status == RunState.FINISHED && view.missing.isNotEmpty()) {
        item { Text("NEÚPLNÝ ÚKOL – zbývá ${view.missing.size}", color = MaterialTheme.colorScheme.error) }
    }
    if (run.note.isNotBlank()) item { Text("Poznámka: ${run.note}") }
    // For example, expected {A, B} with missing {B} renders "OK | A" and "CHYBÍ | B".
    items(view.expected.sortedWith(taskItemOrder)) { key ->
        val mark = if (key in view.missing) "CHYBÍ" else "OK"
        Text("$mark | ${key.gtin} | ${key.serialNumber}")
    }
    items(view.extra.sortedWith(taskItemOrder)) { key ->
        Text("NAVÍC | ${key.gtin} | ${key.serialNumber}")
    }
    items(view.unknown.sortedWith(taskItemOrder)) { key ->
        Text("NEZNÁMÝ GTIN | ${key.gtin}")
    }
}

private fun finishClicked(
    gpsPending: Boolean,
    run: TaskRun,
    capture: MutableState<InventoryCapture?>,
    pendingAction: MutableState<String?>,
    message: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
    finishVisible: MutableState<Boolean>,
) {
    // When a capture is held and no GPS fix is pending, finishing is deferred by storing "finish"
    // as the pending action; otherwise the finish sheet opens seeded with the run note.
    if (lastCapture(capture) != null && !gpsPending) {
        setPendingAction(pendingAction, "finish")
    } else {
        openFinish(message, note, saving, finishVisible, run.note)
    }
}

private fun cancelAcquisition(gpsAcquisition: GpsAcquisition) {
    gpsAcquisition.cancel()
}

private fun clearSelection(
    confirmDialog: MutableState<String?>,
    gs1Sheet: MutableState<String?>,
) {
    setDialogText(confirmDialog, null)
    setGs1Text(gs1Sheet, null)
}

private fun LazyListScope.finishSection(
    finished: Boolean,
    key: RegistryKey?,
    editable: Boolean,
    view: TaskExecutionView,
    enabled: Boolean,
    description: MutableState<String>,
    outcome: MutableState<String?>,
    saving: MutableState<Boolean>,
    locating: MutableState<Boolean>,
    location: MutableState<EvidenceLocation?>,
) {
    item { SerialItem(key, editable, view, finished) }
    // Finish actions are added below the results only when finished is true.
    if (finished) {
        item { EvidenceDetails(enabled, view, description, outcome, saving, locating, location) }
    }
}

@Composable
internal fun RowScope.ButtonLabel(text: String) {
    Text(text)
}

private fun onNoteTextChange(noteText: MutableState<String>, value: String) {
    noteText.value = value
}

@Composable
internal fun NoteFieldLabel(isRecorded: Boolean) {
    // When isRecorded is true the field is a bed note; otherwise the text marks the work
    // description as mandatory.
    Text(if (isRecorded) "Poznámka k lůžku" else "Popis provedené práce (povinný)")
}

private fun cancelLocation(acquisition: GpsAcquisition) {
    acquisition.cancel()
}

private fun markLocationCancelled(location: MutableState<EvidenceLocation>) {
    // Used with cancelLocation so the screen shows a CANCELLED status instead of the last known
    // location.
    location.value = EvidenceLocation.Unavailable(LocationStatus.CANCELLED)
}

// The values are read before launching so the coroutine saves what was on screen at the click.
private fun saveClick(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    scanStatus: MutableState<String?>,
    noteText: MutableState<String>,
    location: MutableState<EvidenceLocation>,
    scanValue: MutableState<String>,
    saveRecord: suspend (note: String, location: EvidenceLocation, scanValue: String) -> Unit
) {
    // Once saving.value is true, further clicks do nothing; this function never sets it back to
    // false. Clearing scanStatus removes the previous scan message before the save starts.
    if (!saving.value) {
        saving.value = true
        scanStatus.value = null
        val note = noteText.value
        val capturedLocation = location.value
        val scan = scanValue.value
        scope.launch {
            saveRecord(note, capturedLocation, scan)
        }
    }
}

@Composable
internal fun RowScope.SaveButtonLabel(view: TaskExecutionView) {
    Text(
        when (view.plan.kind) {
            TaskKind.INVENTURA -> "ULOŽIT LŮŽKO"
            TaskKind.BTK -> "ULOŽIT ZÁZNAM BTK E06"
            TaskKind.SERVIS -> "ULOŽIT SERVISNÍ ZÁZNAM E05"
        }
    )
}

// Discarding an unsaved scan needs a confirmation first.
private fun scanClick(
    hasValue: Boolean,
    reopening: Boolean,
    pendingAction: MutableState<String?>,
    resetScan: () -> Unit
) {
    // For example, with hasValue=false and reopening=true the button reads "ZAHODIT NEULOŽENÝ
    // SKEN" and the click only records "scan". Any other combination resets at once.
    if (!hasValue && reopening) {
        pendingAction.value = "scan"
    } else {
        resetScan()
    }
}

@Composable
internal fun RowScope.ScanButtonLabel(hasValue: Boolean, reopening: Boolean) {
    Text(
        when {
            hasValue -> "PŘESKOČIT / DALŠÍ SKEN"
            reopening -> "ZAHODIT NEULOŽENÝ SKEN"
            else -> "DALŠÍ SKEN"
        }
    )
}

private fun requestCameraPermission(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    launcher.launch(Manifest.permission.CAMERA)
}

private fun hidePanel(panelOpen: MutableState<Boolean>) {
    panelOpen.value = false
}

private fun showPanel(panelOpen: MutableState<Boolean>) {
    panelOpen.value = true
}

private fun applyRunNote(run: TaskRun, noteDraft: MutableState<String>, noteEditor: MutableState<Boolean>) {
    // The draft is filled before the editor opens, so editing starts from the run's saved note.
    noteDraft.value = run.note
    noteEditor.value = true
}

@Composable
internal fun RowScope.NoteButtonLabel(hasNote: Boolean) {
    Text(if (hasNote) "POZNÁMKA" else "POZNÁMKA K ÚKOLU")
}

private fun requestLocationPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // Asks for both fine and coarse location in one request; the result map holds one grant flag
    // per permission.
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

// An unsaved capture has to be confirmed before the finish dialog opens.
private fun finishClick(
    captureSaved: Boolean,
    run: TaskRun,
    capture: MutableState<InventoryCapture?>,
    pendingAction: MutableState<String?>,
    openFinish: (String) -> Unit
) {
    // A null capture counts as nothing to lose, so the finish dialog opens directly with the run's
    // note.
    if (capture.value != null && !captureSaved) {
        pendingAction.value = "finish"
    } else {
        openFinish(run.note)
    }
}

@Composable
private fun RowScope.FinishButtonLabel(readyComplete: Boolean, view: TaskExecutionView) {
    Text(
        if (readyComplete || view.missing.isEmpty()) {
            "UKONČIT ÚKOL"
        } else {
            "UKONČIT NEÚPLNÝ ÚKOL"
        }
    )
}

private fun dismissPendingAction(pendingAction: MutableState<String?>) {
    pendingAction.value = null
}

@Composable
private fun CloseOrFinishButton(
    text: String,
    action: String,
    run: TaskRun,
    pendingAction: MutableState<String?>,
    resetScan: () -> Unit,
    openFinish: (String) -> Unit,
    onBack: () -> Unit
) {
    TextButton(
        onClick = {
            pendingAction.value = null
            resetScan()
            when (action) {
                "close" -> onBack()
                "finish" -> openFinish(run.note)
            }
        },
        content = { ButtonLabel(text) }
    )
}
