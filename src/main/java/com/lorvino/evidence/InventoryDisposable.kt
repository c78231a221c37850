/*
 * Tears down the screen's setup when its disposable effect leaves: it removes the lifecycle
 * observer, calls cancel(false) on the GPS acquisition, and releases the tone generator if there
 * is one.
 */
package com.lorvino.evidence

import android.media.ToneGenerator
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class InventoryDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val acquisition: GpsAcquisition,
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        acquisition.cancel(false)
        tone?.release()
    }
}
