/*
 * On disposal of its Compose effect, unregisters the location permission observer so it no longer
 * receives activity lifecycle events.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class LocationPermissionDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
