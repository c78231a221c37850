/*
 * Stand-in for CameraX core (androidx.camera.core), which needs a device camera. While an
 * ImageAnalysis is bound and has an analyzer, every ~200 ms it hands the analyzer one frame decoded
 * from the picture file named by the system property hiai.camera.frame (no property, no frames).
 * A new frame comes only after the previous one was closed. ImageProxy.image is that Bitmap.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

annotation class ExperimentalGetImage

open class UseCase

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {}
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(val image: Bitmap?, private val onClose: () -> Unit) {
    val imageInfo = ImageInfo(0)

    fun close() = onClose()
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setResolutionSelector(selector: androidx.camera.core.resolutionselector.ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    @Volatile private var analyzer: Pair<Executor, Analyzer>? = null
    @Volatile private var ticks: ScheduledFuture<*>? = null
    // True from posting a frame until it is closed or dropped.
    @Volatile private var busy = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    internal fun bind(owner: LifecycleOwner) {
        if (ticks == null) ticks = clock.scheduleWithFixedDelay({ tick(owner) }, 0, 200, TimeUnit.MILLISECONDS)
    }

    internal fun unbind() {
        ticks?.cancel(false)
        ticks = null
    }

    private fun tick(owner: LifecycleOwner) {
        val path = System.getProperty("hiai.camera.frame") ?: return
        val (executor, _) = analyzer ?: return
        if (busy) return
        busy = true
        executor.execute {
            val current = analyzer?.second
            val bitmap = BitmapFactory.decodeFile(path)
            if (current == null || bitmap == null || ticks == null ||
                !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                busy = false
            } else {
                current.analyze(ImageProxy(bitmap) { busy = false })
            }
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-frames").apply { isDaemon = true } }
    }
}
