/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common), as made by the stand-in
 * BarcodeScanner.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val rawBytes: ByteArray?, val format: Int) {
    companion object {
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
    }
}
