/*
 * Defines the size limits of the stored portrait, its lowercase hex SHA-256, and a structural JPEG
 * check that walks the marker segments from SOI to EOI. validateJpeg is the check used both when a
 * photo is restored or changed and when a normalized JPEG is decoded.
 */
package com.lorvino.evidence

import java.security.MessageDigest

/** Limits and checks for the stored operator portrait. */
internal object OperatorPhotoRules {
    const val SCHEMA_VERSION = 1

    /** Largest accepted input. */
    const val MAX_INPUT = 20 * 1024 * 1024

    /** Largest stored JPEG. */
    const val MAX_OUTPUT = 128 * 1024
    const val MAX_PIXELS = 40_000_000L
    const val SIZE = 256

    /**
     * Each digest byte becomes two lowercase hex digits, so the result is always 64 characters
     * long.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Validates SOI, marker framing, a single 256 x 256 frame header (SOF0 to SOF2), at least
     * one scan, no APP1 segment and an EOI at the very end.
     */
    fun validateJpeg(bytes: ByteArray) {
        require(bytes.size in 8..MAX_OUTPUT)
        require(bytes.unsignedShort(0) == 0xFFD8)
        var position = 2
        var inScan = false
        var headerDone = false
        var scanDone = false
        while (position < bytes.size) {
            // Entropy-coded data after SOS runs until the next marker.
            while (inScan && position < bytes.size && bytes.unsignedByte(position) != 0xFF) {
                position += 1
            }
            require(position < bytes.size && bytes.unsignedByte(position++) == 0xFF)
            // Extra 0xFF fill bytes before a marker are skipped.
            while (position < bytes.size && bytes.unsignedByte(position) == 0xFF) position += 1
            require(position < bytes.size)
            val marker = bytes.unsignedByte(position++)
            // Inside scan data, 0xFF00 is a stuffed byte and 0xD0 to 0xD7 are restart markers;
            // neither has a length field, and both keep the scan going.
            if (inScan && (marker == 0 || marker in 0xD0..0xD7)) continue
            if (marker == 0xD9) {
                require(headerDone && scanDone && position == bytes.size)
                return
            }
            require(marker != 0)
            require(marker != 0x01 && marker != 0xD8 && marker !in 0xD0..0xD7)
            require(position + 2 <= bytes.size)
            val length = bytes.unsignedShort(position)
            // The length counts its own two bytes, so position plus length lands on the next
            // marker, and the whole segment must fit inside the array.
            require(length >= 2 && length <= bytes.size - position)
            when (marker) {
                0xE1 -> throw IllegalArgumentException("JPEG obsahuje APP1 metadata.")
                in 0xC0..0xCF -> if (marker !in setOf(0xC4, 0xC8, 0xCC)) {
                    // 0xC4, 0xC8 and 0xCC are not frame headers. Of the remaining markers, only
                    // SOF0 to SOF2 are accepted, and only once.
                    require(!headerDone && marker in 0xC0..0xC2 && length >= 8)
                    // After the length comes one precision byte, then the height at offset 3 and
                    // the width at offset 5, and both must equal SIZE.
                    require(bytes.unsignedShort(position + 3) == SIZE && bytes.unsignedShort(position + 5) == SIZE)
                    headerDone = true
                }
            }
            when (marker) {
                0xDA -> {
                    require(headerDone && length >= 6)
                    scanDone = true
                    inScan = true
                }
                else -> inScan = false
            }
            position += length
        }
        // Running off the end without reaching an EOI marker fails.
        throw IllegalStateException("Ne\u00fapln\u00fd JPEG.")
    }

    private fun ByteArray.unsignedByte(index: Int): Int = get(index).toInt() and 0xFF

    private fun ByteArray.unsignedShort(index: Int): Int =
        (unsignedByte(index) shl 8) or unsignedByte(index + 1)
}
