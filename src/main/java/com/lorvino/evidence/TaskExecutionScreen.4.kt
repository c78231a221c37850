/*
 * Provides the labels and click handlers for a task execution screen. Each handler works on
 * Compose MutableState holders passed in by the caller instead of owning state. When a click would
 * throw away unsaved work, the handler stores a pending action string ("scan" or "finish") instead
 * of acting, and CloseOrFinishButton later completes it. Saving snapshots the note, location and
 * scan, then launches a coroutine, with a saving flag that blocks repeat clicks.
 */
package com.lorvino.evidence

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.ButtonLabel(text: String) {
    Text(text)
}

private fun onNoteTextChange(noteText: MutableState<String>, value: String) {
    noteText.value = value
}

@Composable
private fun NoteFieldLabel(requireOutcome: Boolean) {
    // When requireOutcome is true the field is a bed note; otherwise the text marks the work
    // description as mandatory.
    Text(if (requireOutcome) "Poznámka k lůžku" else "Popis provedené práce (povinný)")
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
