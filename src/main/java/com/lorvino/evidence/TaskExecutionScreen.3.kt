/*
 * Private helpers for a task execution screen: a capture handler, click handlers that hand off to
 * close, sync, retry and finish logic, and LazyList builders for the task result. Screen state
 * comes in as MutableState holders owned by the caller, so every handler changes that state
 * directly. The result list shows expected keys as OK or CHYBÍ, then the extra keys and the
 * unknown GTINs, each sorted with taskItemOrder.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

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
    acquiringGps: MutableState<Boolean>,
    locationInfo: MutableState<Boolean>,
    captureError: MutableState<InventoryCapture?>,
    pendingFinishNote: MutableState<TaskExecutionView?>,
    scanMessage: MutableState<String?>,
) {
    close(
        onClose,
        acquiringGps,
        locationInfo,
        captureError,
        pendingFinishNote,
        scanMessage,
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
    captureError: MutableState<InventoryCapture?>,
    pendingAction: MutableState<String?>,
    noteEdit: MutableState<String?>,
    noteDraft: MutableState<String>,
    finishSheet: MutableState<Boolean>,
    gs1Sheet: MutableState<Boolean>,
) {
    // When a capture is held and no GPS fix is pending, finishing is deferred by storing "finish"
    // as the pending action; otherwise the finish sheet opens seeded with the run note.
    if (lastCapture(captureError) != null && !gpsPending) {
        setPendingAction(pendingAction, "finish")
    } else {
        openFinish(noteEdit, noteDraft, finishSheet, gs1Sheet, run.note)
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
    busy: MutableState<Boolean>,
    lastCapture: MutableState<InventoryCapture?>,
    pendingFinishNote: MutableState<TaskExecutionView?>,
    scanMessage: MutableState<String?>,
    noteDraft: MutableState<String>,
) {
    item { resultsItem(key, editable, view, finished) }
    // Finish actions are added below the results only when finished is true.
    if (finished) {
        item { finishActionsItem(enabled, view, busy, lastCapture, pendingFinishNote, scanMessage, noteDraft) }
    }
}
