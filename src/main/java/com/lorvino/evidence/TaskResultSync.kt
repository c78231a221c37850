/*
 * Writes files through AtomicFile with a sync before commit, and opens them telling absence apart
 * from read failure.
 */
package com.lorvino.evidence

import android.util.AtomicFile
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

fun trAtomic(file: AtomicFile, write: (FileOutputStream) -> Unit) {
    val stream = file.startWrite()
    try {
        write(stream)
        stream.fd.sync()
    } catch (failure: Exception) {
        // On any failure the partial write is discarded and the previous file kept.
        file.failWrite(stream)
        throw failure
    }
    file.finishWrite(stream)
}

/** Returns null when the file does not exist. */
fun trOpen(file: AtomicFile): FileInputStream? = try {
    file.openRead()
} catch (missing: FileNotFoundException) {
    // Rethrows when the file exists but couldn't be opened, so only absence gives null.
    if (file.baseFile.exists()) throw missing
    null
}
