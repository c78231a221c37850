/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode). It decodes the image
 * with ZXing on a background thread and completes the task there, listing every code of the asked
 * formats it finds (ZXing looks for a lone Data Matrix near the picture's centre). A GS1 Data
 * Matrix gives its text as ZXing reads it: GS (\u001D) for each FNC1, including the leading one,
 * and no "]d2" prefix. rawBytes holds the UTF-8 bytes of that text.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats)
}

class BarcodeScannerOptions private constructor(internal val formats: IntArray) {
    class Builder {
        private var formats = intArrayOf()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = intArrayOf(format, *moreFormats) }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val formats: IntArray) {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Barcode>> {
        check(!closed) { "BarcodeScanner is closed" }
        val result = TaskCompletionSource<List<Barcode>>()
        worker.execute {
            try {
                result.setResult(decode(image.bitmap))
            } catch (e: Exception) {
                result.setException(e)
            }
        }
        return result.task
    }

    private fun decode(bitmap: Bitmap): List<Barcode> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats.map { zxingFormats.getValue(it) },
            DecodeHintType.TRY_HARDER to true,
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(source, hints)
        } catch (_: NotFoundException) {
            emptyArray()
        }
        return results.map { r -> Barcode(r.text, r.text.toByteArray(), zxingFormats.entries.first { it.value == r.barcodeFormat }.key) }
    }

    fun close() {
        closed = true
    }

    private companion object {
        val zxingFormats = mapOf(Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX)
        val worker = Executors.newSingleThreadExecutor { Thread(it, "barcode-scan").apply { isDaemon = true } }
    }
}
