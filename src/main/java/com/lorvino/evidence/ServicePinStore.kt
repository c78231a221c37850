/*
 * Keeps one salted PIN hash and a failed-attempt counter in a single file, and replaces the whole
 * file atomically on every change. Every public method is synchronized and reads the file fresh,
 * so nothing is cached between calls. create must run once before verify. verify checks the
 * lockout first, then the PIN, and then saves the new attempt state. Each write is read back and
 * compared before it returns.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.Arrays

/** Thread-safe PIN persistence with attempt lockout. Corrupt or unreadable state fails with an exception. */
class ServicePinStore(context: Context) {
    enum class Result { OK, WRONG, LOCKED }
    private data class Record(val salt: ByteArray, val hash: ByteArray, val attempts: ServicePin.Attempts)

    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "service-pin-v1.bin"))

    @Synchronized fun configured(): Boolean = read() != null

    @Synchronized fun create(pin: String) {
        // Throws IllegalStateException if a PIN already exists, so an existing PIN is never
        // silently replaced.
        check(read() == null)
        val salt = ServicePin.salt()
        write(Record(salt, ServicePin.hash(pin, salt), ServicePin.Attempts()))
    }

    @Synchronized fun verify(pin: String): Result {
        val record = checkNotNull(read())
        val now = System.currentTimeMillis()
        return if (record.attempts.locked(now)) Result.LOCKED else if (ServicePin.matches(pin, record.salt, record.hash)) {
            // Skips the write when the counter already equals a fresh Attempts().
            if (record.attempts != ServicePin.Attempts()) write(record.copy(attempts = ServicePin.Attempts()))
            Result.OK
        } else {
            val attempts = record.attempts.failure(now)
            write(record.copy(attempts = attempts))
            // A failure that triggers the lockout reports LOCKED rather than WRONG.
            if (attempts.locked(now)) Result.LOCKED else Result.WRONG
        }
    }

    private fun read(): Record? {
        val input = try { file.openRead() } catch (e: FileNotFoundException) {
            // A missing file is only "not configured" when neither the base file nor its backup exists.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) throw e
            return null
        }
        return DataInputStream(input).use { data ->
            check(data.readInt() == 1)
            val salt = ByteArray(24); data.readFully(salt)
            val hash = ByteArray(32); data.readFully(hash)
            val failures = data.readInt(); val until = data.readLong()
            check(failures in 0..ServicePin.MAX_FAILURES && until >= 0 && data.read() == -1)
            // A nonzero until must appear exactly when failures has reached MAX_FAILURES.
            check((failures == ServicePin.MAX_FAILURES) == (until != 0L))
            Record(salt, hash, ServicePin.Attempts(failures, until))
        }
    }

    private fun write(record: Record) {
        val output = file.startWrite()
        try {
            DataOutputStream(output).apply {
                writeInt(1); write(record.salt); write(record.hash); writeInt(record.attempts.failures); writeLong(record.attempts.until); flush()
            }
            file.finishWrite(output)
        } catch (e: Exception) { file.failWrite(output); throw e }
        // Reading the record back confirms the committed bytes decode to the same record, and any
        // mismatch throws.
        val verified = checkNotNull(read())
        check(Arrays.equals(verified.salt, record.salt) && Arrays.equals(verified.hash, record.hash) && verified.attempts == record.attempts)
    }
}
