/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): it only holds a Bitmap. The
 * stand-in camera's ImageProxy.image is a Bitmap, so fromMediaImage takes one. The rotation is
 * dropped: the QR and Data Matrix readers find codes in any orientation.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        fun fromMediaImage(image: Bitmap, rotationDegrees: Int) = InputImage(image)
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
