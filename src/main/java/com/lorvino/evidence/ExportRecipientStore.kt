/*
 * Persists a single recipient address in an AtomicFile in the no-backup directory; save trims,
 * validates and writes it atomically, then rereads it through load, which revalidates whatever it
 * reads.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

class ExportRecipientStore(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "export-recipient-v1.txt"))

    fun load(): String = try {
        file.openRead().use { String(it.readBytes(), Charsets.UTF_8) }.also {
            check(ExportRecipient.valid(it))
        }
    } catch (exception: FileNotFoundException) {
        // A missing file means nothing was saved yet and yields an empty string; if the base file
        // exists, the failure is real and propagates.
        if (file.baseFile.exists()) throw exception else ""
    }

    fun save(input: String): String {
        val value = input.trim()
        require(ExportRecipient.valid(value))
        val stream = file.startWrite()
        try {
            stream.write(value.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
        check(load() == value)
        return value
    }
}
