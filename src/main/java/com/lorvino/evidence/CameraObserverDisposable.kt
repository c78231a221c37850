/*
 * When its Compose effect is disposed, stops the camera observer from receiving activity lifecycle
 * events and then disposes the scan location session.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class CameraObserverDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val locationSession: ScanLocationSession,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        locationSession.dispose()
    }
}
