/*
 * Keeps one verified copy of a server history in a no-backup file named after the device, operator
 * id and app instance id. The file holds a 4-byte manifest length, the manifest bytes, then
 * exactly manifest.size payload bytes. update fetches the latest manifest and compares its
 * revision with the local copy. It then downloads and hash-checks every part into a temp file
 * outside the lock. Under the shared lock it rechecks the revision before replacing the file
 * atomically and reading it back.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

internal class AssetHistoryCache(
    context: Context,
    profile: OperatorProfile,
    device: String,
) {
    private val app = context.applicationContext

    /**
     * Construction fails with IllegalStateException unless all three values pass their checks,
     * since each one becomes part of the file name.
     */
    init { check(validDevice(device)); check(trOwner(profile.fields.operatorId)); check(trUuid(profile.appInstanceId)) }

    private val file = AtomicFile(File(
        app.noBackupFilesDir,
        "asset-history-v1-$device-${profile.fields.operatorId}-${profile.appInstanceId}.bin"
    ))

    private fun readInternal(key: RegistryKey? = null): Pair<TrManifest, HistoryRead>? = trOpen(file)?.let {
        DataInputStream(it.buffered()).use { input ->
            val length = input.readInt()
            // Manifest header is limited to 1 MiB
            check(length in 1..1_048_576)
            val manifest = TrManifest(ByteArray(length).also(input::readFully), "history")
            // Example: a 200-byte manifest declaring size 10_000 requires a file of exactly 4 +
            // 200 + 10_000 = 10_204 bytes.
            check(file.baseFile.length() == 4L + length + manifest.size) { "HISTORY_LOCAL_LENGTH" }
            manifest to HistoryFormat.read(input, manifest, key)
        }
    }

    fun read(key: RegistryKey? = null): HistoryRead? = synchronized(lock) { readInternal(key)?.second }

    fun update(client: TrClient): HistoryInfo? {
        val latest = client.request("history_latest")
        // A 404 is an error while a local copy exists; it yields null only when nothing is cached.
        if (latest.code == 404) return read()?.let { error("HISTORY_SERVER_MISSING") }
        val manifest = TrManifest(latest.exact("application/json"), "history")
        val revision = manifest.json.trN("revision")
        val local = synchronized(lock) { readInternal() }
        // An older server revision is rejected, while the same revision returns the cached info
        // only if both manifests hash alike.
        if (local != null) when {
            revision < local.second.info.revision -> error("HISTORY_STALE")
            revision == local.second.info.revision -> return if (manifest.hash == local.first.hash) local.second.info else error("HISTORY_SAME_REV_CONFLICT")
        }
        val partial = File.createTempFile("history-", ".tmp", app.noBackupFilesDir)
        try {
            partial.outputStream().use { out ->
                manifest.parts.forEach { part ->
                    val bytes = client.request(
                        "history_get&revision=$revision&phase=part&part=${part.index}&manifest_sha256=${manifest.hash}"
                    ).exact("application/octet-stream")
                    check(bytes.size == part.bytes && syncSha(bytes) == part.hash) { "HISTORY_PART_HASH" }
                    out.write(bytes)
                }
                // The data is synced to disk before the length check and before HistoryFormat
                // parses the temp file.
                out.fd.sync()
            }
            check(partial.length() == manifest.size)
            val verified = partial.inputStream().use { HistoryFormat.read(it, manifest) }
            // The download ran unlocked, so another update may have stored a revision meanwhile;
            // the comparison is repeated before writing.
            return synchronized(lock) {
                readInternal()?.let {
                    if (revision < it.second.info.revision) error("Check failed.")
                    if (revision == it.second.info.revision) {
                        // This non-local return leaves update directly, and the finally block
                        // still removes the temp file.
                        return if (manifest.hash == it.first.hash) it.second.info
                        else error("Check failed.")
                    }
                }
                trAtomic(file) { output ->
                    DataOutputStream(output).run {
                        writeInt(manifest.raw.size)
                        write(manifest.raw)
                        partial.inputStream().use { input -> input.copyTo(this) }
                        flush()
                    }
                }
                // Reading back the stored file confirms that the written manifest hash and parsed
                // info match what was verified.
                val written = checkNotNull(readInternal())
                check(written.first.hash == manifest.hash && written.second.info == verified.info)
                written.second.info
            }
        } finally {
            partial.delete()
        }
    }

    companion object {
        /**
         * The lock lives in the companion, so every instance in the process shares it whatever
         * file it uses.
         */
        private val lock = Any()
    }
}
