/*
 * Provides a hex SHA-256 helper plus AtomicFile read and write, where a write is fsynced, rolled
 * back on error and then read back to confirm the stored bytes.
 */
package com.lorvino.evidence

import android.util.AtomicFile
import java.io.FileNotFoundException
import java.security.MessageDigest

private val syncSnapshotLock = Any()

fun syncSha(bytes: ByteArray): String {
    return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it.toInt() and 255)
    }
}

fun syncRead(file: AtomicFile): ByteArray? {
    return try {
        file.openRead().use { it.readBytes() }
    } catch (error: FileNotFoundException) {
        // A missing file means no data, but an existing file that cannot be opened is still an
        // error.
        if (file.baseFile.exists()) {
            throw error
        }

        null
    }
}

fun syncWrite(file: AtomicFile, bytes: ByteArray) {
    val stream = file.startWrite()

    try {
        stream.write(bytes)
        stream.fd.sync()
    } catch (error: Exception) {
        file.failWrite(stream)
        throw error
    }

    file.finishWrite(stream)

    check(syncRead(file)?.contentEquals(bytes) == true) {
        "Trvalý zápis nepotvrzen."
    }
}
