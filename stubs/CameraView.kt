/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view): a plain, empty android View.
 */
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ImplementationMode { COMPATIBLE }
    enum class ScaleType { FILL_CENTER }

    /**
     * Defaults to COMPATIBLE, whereas CameraX's PreviewView defaults to PERFORMANCE, a mode this
     * enum lacks.
     */
    var implementationMode = ImplementationMode.COMPATIBLE
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
