/*
 * Stores one photo record per app instance and operator as a JSON file in no-backup storage. load
 * and change share one process-wide lock. change checks that the saved operator profile still
 * matches the identity and that the stored revision is the one the caller expects. It then writes
 * the new record through AtomicFile and reads it back to confirm it. read and decode check size,
 * schema, owner, Base64 form and that the JPEG decodes, so a damaged record throws instead of
 * looking like no photo.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.Arrays
import org.json.JSONObject

internal class OperatorPhotoStore(context: Context) {
    private val app = context.applicationContext
    private val root = File(app.noBackupFilesDir, "operator-photos")

    fun load(identity: PhotoIdentity): OperatorPhoto? = synchronized(lock) { read(identity) }

    fun change(
        identity: PhotoIdentity,
        expectedRevision: Long?,
        jpeg: ByteArray?
    ): OperatorPhoto? = synchronized(lock) {
        requireCurrent(identity)
        val current = read(identity)
        // A null expectedRevision means the caller expects no stored record. If the stored
        // revision is 3 and the caller passes 2, this throws.
        check(current?.revision == expectedRevision) {
            "Fotografie byla mezitím změněna. Obnov profil."
        }
        val next = OperatorPhoto.change(identity, current, jpeg, System.currentTimeMillis())
        // When OperatorPhoto.change returns the very same instance, nothing is written and the
        // current record comes back.
        if (next === current) return current
        checkNotNull(next)
        // The record is encoded and decoded before any disk access, so a record that could not be
        // loaded again is never stored.
        val onDisk = encode(next)
        // Make sure the record about to be written can be read back.
        decode(onDisk, identity)
        // The profile is checked again just before the write, because OperatorStore is not guarded
        // by this lock.
        requireCurrent(identity)
        val file = path(identity)
        checkNotNull(file.parentFile).let { parent ->
            check(parent.isDirectory || parent.mkdirs()) { "Úložiště fotografie nelze vytvořit." }
        }
        val atom = AtomicFile(file)
        val output = atom.startWrite()
        try {
            output.write(onDisk)
            // fsync runs before finishWrite, so the bytes reach storage before the new file
            // replaces the old one.
            output.fd.sync()
        } catch (error: Exception) {
            atom.failWrite(output)
            throw error
        }
        atom.finishWrite(output)
        // The file is read back the same way load reads it, and every field and the JPEG bytes
        // must equal the intended record.
        val stored = read(identity)
        check(
            stored != null &&
                stored.revision == next.revision &&
                stored.sha256 == next.sha256 &&
                stored.updatedAtMs == next.updatedAtMs &&
                sameContent(stored.jpegBytes(), next.jpegBytes())
        ) { "Zápis fotografie nebyl potvrzen. Obnov profil." }
        stored
    }

    /**
     * The path is root/appInstanceId/operatorId/photo-v1.json, so each pair has its own directory.
     */
    private fun path(identity: PhotoIdentity): File =
        File(File(File(root, identity.appInstanceId), identity.operatorId), "photo-v1.json")

    /**
     * A parsed JSON number may be an Int or a Long. Doubles, strings and other types are rejected.
     */
    private fun integer(json: JSONObject, name: String): Long =
        when (val value = json.get(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> error("Neplatné číselné pole fotografie: $name")
        }

    private fun text(json: JSONObject, name: String): String =
        json.get(name) as? String ?: error("Neplatné textové pole: $name")

    /**
     * The key must be present. An explicit JSON null gives null, but a missing key throws.
     */
    private fun nullableText(json: JSONObject, name: String): String? {
        check(json.has(name)) { "Chybí pole fotografie: $name" }
        return if (json.isNull(name)) null else text(json, name)
    }

    private fun read(identity: PhotoIdentity): OperatorPhoto? {
        val file = path(identity)
        val atom = AtomicFile(file)
        val bytes = try {
            atom.openRead().use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val count = stream.read(chunk)
                    if (count < 0) break
                    // A zero-byte read is rejected, and the total may not pass MAX_RECORD. With
                    // 260,000 bytes buffered, the next chunk may be at most 2,144 bytes.
                    check(count > 0 && count <= MAX_RECORD - buffer.size()) {
                        "Neplatná velikost uložené fotografie."
                    }
                    buffer.write(chunk, 0, count)
                }
                buffer.toByteArray()
            }
        } catch (missing: FileNotFoundException) {
            // If the file or a .bak or .new sibling exists, a failed open is rethrown and not
            // reported as no photo.
            if (file.exists() || File("${file.path}.bak").exists() || File("${file.path}.new").exists()) {
                throw missing
            }
            return null
        }
        return decode(bytes, identity)
    }

    private fun decode(bytes: ByteArray, identity: PhotoIdentity): OperatorPhoto {
        require(bytes.isNotEmpty() && bytes.size <= MAX_RECORD)
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        check(integer(json, "schema_version") == OperatorPhotoRules.SCHEMA_VERSION.toLong())
        val operator = text(json, "operator_id")
        val instance = text(json, "app_instance_id")
        check(operator == identity.operatorId && instance == identity.appInstanceId) {
            "Fotografie nepatří tomuto pracovníkovi."
        }
        val encoded = nullableText(json, "photo_jpeg_base64")
        val jpegBytes = encoded?.let {
            require(it.isNotEmpty() && it.length < 174_765)
            // Re-encoding must reproduce the exact input, which rejects any text whose NO_WRAP
            // encoding would differ.
            Base64.decode(it, Base64.NO_WRAP).also { decoded ->
                check(Base64.encodeToString(decoded, Base64.NO_WRAP) == it) {
                    "Neplatné kódování fotografie."
                }
            }
        }
        return OperatorPhoto.restore(
            identity = identity,
            revision = integer(json, "photo_revision"),
            jpeg = jpegBytes,
            sha256 = nullableText(json, "photo_sha256"),
            updatedAtMs = integer(json, "updated_at_ms")
        ).also { jpegBytes?.let { OperatorPhotoProcessor.decodeNormalized(it).recycle() } }
    }

    private fun encode(photo: OperatorPhoto): ByteArray =
        JSONObject()
            .put("schema_version", OperatorPhotoRules.SCHEMA_VERSION)
            .put("operator_id", photo.identity.operatorId)
            .put("app_instance_id", photo.identity.appInstanceId)
            .put("photo_revision", photo.revision)
            .put("photo_sha256", photo.sha256 ?: JSONObject.NULL)
            .put(
                "photo_jpeg_base64",
                photo.jpegBytes()?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL
            )
            .put("updated_at_ms", photo.updatedAtMs)
            .toString()
            .toByteArray(Charsets.UTF_8)
            .also { bytes -> require(bytes.isNotEmpty() && bytes.size <= MAX_RECORD) }

    private fun requireCurrent(identity: PhotoIdentity) {
        val profile = OperatorStore(app).load()
        check(profile != null && PhotoIdentity.from(profile) == identity) {
            "Profil pracovníka se změnil. Otevři jej znovu."
        }
    }

    /**
     * Two nulls count as equal. Two non-null arrays are compared byte by byte.
     */
    private fun sameContent(a: ByteArray?, b: ByteArray?): Boolean =
        if (a != null) b != null && Arrays.equals(a, b) else b == null

    companion object {
        private const val MAX_RECORD = 262_144
        /**
         * The lock lives in the companion, so every instance in the process shares it.
         */
        private val lock = Any()
    }
}
