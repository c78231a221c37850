/*
 * Stand-in for CameraX resolution selection (androidx.camera.core.resolutionselector); the
 * stand-in camera ignores it.
 */
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor() {
    class Builder {
        fun setResolutionStrategy(strategy: ResolutionStrategy) = this
        fun build() = ResolutionSelector()
    }
}
