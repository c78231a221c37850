/*
 * Turns a picked image into the stored portrait. It reads the bytes and checks size and type from
 * the header alone, then decodes only the centered square region. It draws that region onto a
 * white 256 x 256 canvas with the orientation applied and re-encodes it as JPEG at falling quality
 * until it fits the output limit. The result is decoded back through decodeNormalized, so anything
 * returned also passes OperatorPhotoRules.validateJpeg, which OperatorPhoto.restore requires. The
 * region decoder and every bitmap are recycled in finally blocks, on both success and failure.
 */
package com.lorvino.evidence

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream

/** Crops, orients and re-encodes a picked image into the stored operator portrait. */
internal object OperatorPhotoProcessor {
    fun normalize(context: Context, uri: Uri): ByteArray {
        val input = checkNotNull(
            context.contentResolver.openInputStream(uri)
        ) { "Fotografii nelze otev\u0159\u00edt." }
        // A null from PhotoInput.read is reported the same way as a stream that cannot be opened.
        val bytes = input.use { PhotoInput.read(it) }
        return normalize(checkNotNull(bytes) { "Fotografii nelze otev\u0159\u00edt." })
    }

    fun normalize(bytes: ByteArray): ByteArray {
        val orientation = PhotoInput.orientation(bytes)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the header is parsed, so the pixel limit is checked
        // before any pixel memory is allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        require(
            width > 0 &&
                height > 0 &&
                width.toLong() * height <= OperatorPhotoRules.MAX_PIXELS
        ) {
            "Neplatn\u00e9 rozm\u011bry nebo p\u0159ekro\u010den limit 40 Mpx."
        }
        require(bounds.outMimeType in setOf("image/jpeg", "image/png"))

        // For a 4000 x 3000 image, square is 3000, left is 500 and top is 0, which gives the crop
        // rectangle 500,0 to 3500,3000.
        val square = minOf(width, height)
        val left = (width - square) / 2
        val top = (height - square) / 2
        val region = regionDecoder(bytes)
        val crop = try {
            // The region decoder must agree with the bounds pass, otherwise the crop rectangle
            // computed above could fall outside the image.
            check(region.width == width && region.height == height)
            region.decodeRegion(
                Rect(left, top, left + square, top + square),
                BitmapFactory.Options().apply {
                    inSampleSize = PhotoInput.sampleFor(square)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            ) ?: error("Fotografii nelze dek\u00f3dovat.")
        } finally {
            region.recycle()
        }
        try {
            // The sampled crop must stay between 1 and 1024 pixels per side before it is scaled
            // into the 256 x 256 destination.
            check(crop.width in 1..OperatorPhotoRules.SIZE * 4 && crop.height in 1..OperatorPhotoRules.SIZE * 4)
            val destination = Bitmap.createBitmap(
                OperatorPhotoRules.SIZE,
                OperatorPhotoRules.SIZE,
                Bitmap.Config.ARGB_8888
            )
            try {
                Canvas(destination).apply {
                    // White shows through any transparent PNG pixels, because the alpha channel is
                    // dropped before JPEG encoding.
                    drawColor(Color.WHITE)
                    // Moving the origin to the center lets the orientation matrix rotate or flip
                    // about the middle, and the destination rectangle is centered on that origin.
                    translate(OperatorPhotoRules.SIZE / 2f, OperatorPhotoRules.SIZE / 2f)
                    concat(Matrix().apply { setValues(PhotoInput.transform(orientation)) })
                    drawBitmap(
                        crop,
                        null,
                        RectF(
                            -OperatorPhotoRules.SIZE / 2f,
                            -OperatorPhotoRules.SIZE / 2f,
                            OperatorPhotoRules.SIZE / 2f,
                            OperatorPhotoRules.SIZE / 2f
                        ),
                        Paint(Paint.FILTER_BITMAP_FLAG)
                    )
                }
                destination.setHasAlpha(false)
                // Quality steps from 95 down to 35 in steps of 5, thirteen attempts in all, and
                // the first encoding within MAX_OUTPUT is returned.
                for (quality in 95 downTo 35 step 5) {
                    val output = ByteArrayOutputStream()
                    check(destination.compress(Bitmap.CompressFormat.JPEG, quality, output))
                    val jpeg = output.toByteArray()
                    if (jpeg.size <= OperatorPhotoRules.MAX_OUTPUT) {
                        // Decoding the result confirms that it validates and is exactly 256 x 256;
                        // the decoded bitmap itself is not needed, so it is recycled at once.
                        decodeNormalized(jpeg).recycle()
                        return jpeg
                    }
                }
                error("Fotografii nelze zmen\u0161it na 128 KiB.")
            } finally {
                destination.recycle()
            }
        } finally {
            crop.recycle()
        }
    }

    private fun regionDecoder(bytes: ByteArray): BitmapRegionDecoder =
        (
            if (Build.VERSION.SDK_INT >= 31) {
                BitmapRegionDecoder.newInstance(bytes, 0, bytes.size)
            } else {
                @Suppress("DEPRECATION")
                BitmapRegionDecoder.newInstance(bytes, 0, bytes.size, false)
            }
            ) ?: error("Fotografii nelze otev\u0159\u00edt.")

    /**
     * Rejects any JPEG that fails validateJpeg or does not decode to exactly SIZE by SIZE, and in
     * the size case recycles the bitmap before throwing.
     */
    fun decodeNormalized(jpeg: ByteArray): Bitmap {
        OperatorPhotoRules.validateJpeg(jpeg)
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            ?: error("JPEG nelze dek\u00f3dovat.")
        if (bitmap.width != OperatorPhotoRules.SIZE || bitmap.height != OperatorPhotoRules.SIZE) {
            bitmap.recycle()
            error("Nespr\u00e1vn\u00e9 rozm\u011bry fotografie.")
        }
        return bitmap
    }
}
