/*
 * Checks and decodes uploaded photo bytes. `read` buffers a stream up to 20 MiB, and `orientation`
 * then uses the first bytes to choose a strict JPEG or PNG walker. Each walker checks the
 * container's structure, and any EXIF block it meets goes to `tiff`, which returns the orientation
 * tag value (1 when absent). `sampleFor` and `transform` are separate helpers: one gives a
 * power-of-two downsampling factor and the other a 3x3 float matrix for an orientation value.
 * Malformed input fails through `require` or a thrown exception rather than a fallback value.
 */
package com.lorvino.evidence

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.CRC32

object PhotoInput {
    // Upper limit for an input image, 20 MiB.
    private const val maxBytes = 20 * 1024 * 1024

    fun read(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            when {
                read < 0 -> break
                read <= 0 -> throw IllegalArgumentException("Soubor nelze číst.")
                // The check runs before writing, so the buffered total never passes maxBytes.
                read > maxBytes - output.size() -> throw IllegalArgumentException("")
                else -> output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    fun orientation(bytes: ByteArray): Int {
        require(bytes.size in 8..maxBytes)
        return when {
            // A leading 0xffd8 selects the JPEG walker and the fixed eight-byte prefix selects the
            // PNG walker; anything else throws.
            be16(bytes, 0) == 0xffd8 -> jpeg(bytes)
            bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> png(bytes)
            else -> throw IllegalStateException("Podporujeme pouze JPEG a PNG.")
        }
    }

    private fun jpeg(bytes: ByteArray): Int {
        var offset = 2
        var foundExif: Int? = null
        var finished = false
        // After a 0xda segment, scan stays true so entropy-coded bytes are skipped until the next
        // 0xff.
        var scan = false
        while (offset < bytes.size) {
            // Inside entropy-coded data, skip ahead to the next marker byte.
            if (scan) while (offset < bytes.size && u(bytes, offset) != 0xff) offset += 1
            val marker = offset < bytes.size && u(bytes, offset++) == 0xff
            require(marker)
            while (offset < bytes.size && u(bytes, offset) == 0xff) offset += 1
            require(offset < bytes.size)
            val value = u(bytes, offset++)
            // Inside scan data, a zero after 0xff is a stuffed byte and 0xd0..0xd7 are restart
            // markers, so neither ends the scan.
            if (scan && (value == 0 || value in 0xd0..0xd7)) continue
            if (value == 0xd9) {
                // End of image is accepted only after a scan has started and only as the last two
                // bytes.
                require(finished && offset == bytes.size) { "Neúplný nebo neplatný JPEG." }
                return foundExif ?: 1
            }
            require(
                value != 0 && value != 0xd8 && value != 0x01 &&
                    value !in 0xd0..0xd7 && offset <= bytes.size - 2
            )
            // The length counts its own two bytes, so a segment at offset spans offset to offset +
            // segmentLength.
            val segmentLength = be16(bytes, offset)
            require(segmentLength in 2..(bytes.size - offset))
            val exif = value == 0xe1 && segmentLength >= 8 &&
                bytes.copyOfRange(
                    offset + 2, offset + 8,
                ).contentEquals(byteArrayOf(0x45, 0x78, 0x69, 0x66, 0, 0))
            if (exif) {
                // The six identifier bytes follow the length, so the TIFF block runs from offset +
                // 8 to the segment's end.
                val got = tiff(bytes, offset + 8, offset + segmentLength)
                // Repeated EXIF segments must agree on the orientation.
                require(foundExif == null || foundExif == got)
                foundExif = got
            }
            if (value == 0xda) {
                require(segmentLength >= 6)
                finished = true
                scan = true
            } else {
                scan = false
            }
            offset += segmentLength
        }
        throw IllegalStateException("Chybí konec JPEG.")
    }

    private fun png(bytes: ByteArray): Int {
        var offset = 8
        var hasData = false
        var angle: Int? = null
        while (offset <= bytes.size - 12) {
            val length = be32(bytes, offset)
            // The length is Long, so 32-bit values stay positive; the 12 covers the length, type
            // and CRC fields.
            require(length <= bytes.size - offset - 12)
            val size = length.toInt()
            val name = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            require(name.all { it in 'A'..'Z' || it in 'a'..'z' })
            // The CRC covers the type and data but not the length field.
            val crc = CRC32().apply { update(bytes, offset + 4, 4 + size) }.value
            require(crc == be32(bytes, offset + 8 + size)) { "Poškozený PNG." }
            val first = offset == 8
            require(if (first) name == "IHDR" && size == 13 else name != "IHDR")
            when (name) {
                "eXIf" -> {
                    require(angle == null)
                    angle = tiff(bytes, offset + 8, offset + 8 + size)
                }
                "IDAT" -> hasData = true
                "IEND" -> {
                    // The end chunk must follow image data, be empty and close the file exactly: a
                    // chunk at offset o ends at o + 12.
                    require(hasData && size == 0 && offset + 12 == bytes.size)
                    return angle ?: 1
                }
            }
            offset += 12 + size
        }
        throw IllegalStateException("Chybí konec PNG.")
    }

    // Reads the orientation tag (274) from the first IFD of a TIFF block.
    private fun tiff(bytes: ByteArray, start: Int, end: Int): Int {
        require(end - start >= 8)
        val little = when (be16(bytes, start)) {
            0x4949 -> true
            0x4d4d -> false
            else -> throw IllegalStateException("Neplatná EXIF metadata.")
        }
        fun value(offset: Int, length: Int): Long {
            // Every read stays inside the block, so a bad offset fails here instead of reading a
            // neighbouring segment.
            require(offset in start..(end - length))
            var result = 0L
            repeat(length) {
                // In little-endian order bytes are taken from last to first: the bytes 0x12 0x01
                // give 0x0112, which is 274.
                result = (result shl 8) or
                    u(bytes, offset + if (little) length - 1 - it else it).toLong()
            }
            return result
        }
        require(value(start + 2, 2) == 42L)
        val offset = value(start + 4, 4)
        // The IFD offset is relative to start and must leave room for the two-byte entry count.
        require(offset in 8..(end - start - 2))
        val ifd = start + offset.toInt()
        val count = value(ifd, 2).toInt()
        require(count <= ((end - ifd) - 2) / 12)
        var found: Int? = null
        repeat(count) {
            val item = ifd + 2 + it * 12
            if (value(item, 2) == 274L) {
                require(
                    found == null && value(item + 2, 2) == 3L &&
                        value(item + 4, 4) == 1L
                )
                found = value(item + 8, 2).toInt()
                require(found in 1..8)
            }
        }
        return found ?: 1
    }

    private fun u(bytes: ByteArray, offset: Int) = bytes[offset].toInt() and 0xff

    private fun be16(bytes: ByteArray, offset: Int) =
        (u(bytes, offset) shl 8) or u(bytes, offset + 1)

    private fun be32(bytes: ByteArray, offset: Int): Long =
        (0..3).fold(0L) { acc, index ->
            (acc shl 8) or u(bytes, offset + index).toLong()
        }

    fun sampleFor(side: Int): Int {
        require(side > 0)
        var factor = 1
        // Doubles until the ceiling of side / factor is at most 1024: for side 3000 that is 3000,
        // 1500, then 750, giving 4.
        while ((side.toLong() + factor - 1) / factor > 1024) factor *= 2
        return factor
    }

    fun transform(orientation: Int): FloatArray {
        val values = when (orientation) {
            1 -> intArrayOf(1, 0, 0, 1)
            2 -> intArrayOf(-1, 0, 0, 1)
            3 -> intArrayOf(-1, 0, 0, -1)
            4 -> intArrayOf(1, 0, 0, -1)
            5 -> intArrayOf(0, 1, 1, 0)
            6 -> intArrayOf(0, -1, 1, 0)
            7 -> intArrayOf(0, -1, -1, 0)
            8 -> intArrayOf(0, 1, -1, 0)
            else -> throw IllegalStateException("Neplatná orientace.")
        }
        // The 2x2 values fill the upper-left of a row-major 3x3 matrix with no translation.
        return floatArrayOf(
            values[0].toFloat(), values[1].toFloat(), 0f,
            values[2].toFloat(), values[3].toFloat(), 0f, 0f, 0f, 1f
        )
    }
}
