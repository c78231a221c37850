/*
 * Top-level helpers hold the Compose state logic of a task-execution screen. Small getters and
 * setters wrap single MutableState values. submit runs a blocking action on the IO dispatcher and
 * publishes the view it returns. close decides whether to close now or record a pending close.
 * resetScan clears all scan state, and the lifecycle helpers re-read camera permission on resume
 * and cancel GPS acquisition on stop or dispose. The submitting flag is shared: submit sets it for
 * the whole run, and close refuses to act while it is set.
 */
package com.lorvino.evidence

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    pendingAction: MutableState<String>,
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
    pendingAction: MutableState<String>,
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
