/*
 * When the owning Compose effect is disposed, removes the given observer from the activity
 * lifecycle, so it gets no further lifecycle events.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

private class UserQrObserverDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = activity.lifecycle.removeObserver(observer)
}
