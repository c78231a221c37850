/*
 * Cleanup from a disposable effect: when it leaves composition, it removes the lifecycle observer
 * from the activity and cancels the GPS acquisition.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class TaskExecutionDisposeEffect(private val activity: ComponentActivity, private val observer: LifecycleEventObserver, private val gps: com.lorvino.evidence.GpsAcquisition) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        gps.cancel(false)
    }
}
