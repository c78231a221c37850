/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle). Binding starts the
 * frames of a bound ImageAnalysis; unbind, or the owner's ON_DESTROY, stops them.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /**
     * Returns nothing and ignores the selector, unlike CameraX, which opens the chosen camera and
     * returns a Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(*useCases)
        })
        useCases.forEach { (it as? ImageAnalysis)?.bind(owner) }
    }

    fun unbind(vararg useCases: UseCase) = useCases.forEach { (it as? ImageAnalysis)?.unbind() }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
