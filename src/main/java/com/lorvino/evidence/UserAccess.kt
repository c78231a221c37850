/*
 * Helpers for an HTTPS JSON API and for small JSON state files kept in the no-backup directory.
 * a08Request makes one request per call. It can post a JSON body of limited size with its SHA-256
 * in a header, and it returns the parsed reply only after the status, content type, size and, by
 * default, the reply hash pass. a08Master uses it to turn the fetched operator profile into a
 * MasterUser after strict checks. a08Save replaces a state file as a whole through AtomicFile and
 * reads it back before returning.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Accepts "android" followed by one to nine digits with no leading zero: "android7" matches,
 * "android0" and "android07" do not.
 */
fun a08Device(s: String): Boolean = s.matches(Regex("android[1-9][0-9]{0,8}"))

internal fun a08File(c: Context, name: String) = AtomicFile(File(c.noBackupFilesDir, name))

internal fun a08Read(f: AtomicFile): JSONObject? =
    trOpen(f)?.use { input -> trJson(input.readBytes()) }

/**
 * Writes through trAtomic, then re-reads the file and throws IllegalStateException unless the
 * stored JSON text equals value.
 */
internal fun a08Save(f: AtomicFile, value: JSONObject) {
    trAtomic(f) { output -> output.write(trBytes(value)) }
    check(a08Read(f)?.toString() == value.toString())
}

internal fun a08Random(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return trHex(bytes)
}

internal fun a08Request(
    op: String,
    token: String?,
    body: JSONObject? = null,
    hashed: Boolean = true,
): JSONObject {
    // op goes into the query as given, so callers can append further parameters, as in
    // "user_photo_ack_get&proposal_id=...".
    val connection = URL("https://api.sync.example/easy-sync-test.php?op=$op")
        .openConnection() as HttpsURLConnection
    return try {
        // With redirects off, a 3xx answer reaches the status check below and throws A08HttpError.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        token?.let { connection.setRequestProperty("X-Evidence-Token", it) }
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (body != null) {
            val bytes = trBytes(body)
            // A body must be 1 byte to 1 MiB, and fixed-length mode sends exactly that many bytes.
            check(bytes.size in 1..1_048_576)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Evidence-SHA256", syncSha(bytes))
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
        }
        val code = connection.responseCode
        // Only 200 and 201 succeed. Any other status, including the 404 that callers treat as
        // absence, is raised with its code.
        if (code !in 200..201) throw A08HttpError(code)
        check(connection.contentType.orEmpty().substringBefore(';').trim() == "application/json")
        val output = ByteArrayOutputStream()
        // Response body is capped at 1 MiB
        connection.inputStream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                check(output.size() + read <= 1_048_576)
                output.write(buffer, 0, read)
            }
        }
        val bytes = output.toByteArray()
        // Skipped when hashed is false. Otherwise the header must equal the hash of the exact
        // bytes read.
        if (hashed) check(connection.getHeaderField("X-Evidence-SHA256") == syncSha(bytes))
        trJson(bytes)
    } finally {
        // Runs on every exit, failed checks included, so the connection is released.
        connection.disconnect()
    }
}

/**
 * Fetches the profile with the caller's token and returns a MasterUser. It throws unless the
 * profile belongs to owner and every field passes.
 */
internal fun a08Master(token: String, owner: String): MasterUser {
    val user = a08Request("user_profile_get", token)
    trFields(user, "type", "version", "operator_id", "first_name", "last_name",
        "phone", "email", "active", "permissions_mask", "profile_revision",
        "permissions_revision", "photo_base64", "photo_sha256")
    check(trS(user, "type") == "HIAI_USER_PROFILE" &&
        trN(user, "version") == 1L &&
        trS(user, "operator_id") == owner)
    val profileRevision = trN(user, "profile_revision")
    val permissionsRevision = trN(user, "permissions_revision")
    check(profileRevision > 0 && permissionsRevision > 0)
    val mask = trOptN(user, "permissions_mask")
    // A missing mask passes to UserQrSettings as null. A present one must lie in 0..511, so toInt
    // below cannot overflow.
    check(mask == null || mask in 0..511L)
    val first = trS(user, "first_name")
    val last = trS(user, "last_name")
    val phone = trS(user, "phone")
    val email = trS(user, "email")
    val photoHash = trOptS(user, "photo_sha256")
    val photoText = trOptS(user, "photo_base64")
    // Photo text and hash must come as a pair: both present or both absent.
    check((photoHash == null) == (photoText == null))
    val jpeg = photoText?.let { text ->
        check(text.length <= 174_764)
        val decoded = Base64.decode(text, Base64.NO_WRAP)
        // Only canonical Base64 whose hash matches is accepted
        check(android.util.Base64.encodeToString(decoded, Base64.NO_WRAP) == text &&
            syncSha(decoded) == photoHash)
        OperatorPhotoRules.validateJpeg(decoded)
        // Only proves that the JPEG decodes. The result is released at once and the original bytes
        // are kept.
        OperatorPhotoProcessor.decodeNormalized(decoded).recycle()
        decoded
    }
    return MasterUser(
        UserQrSettings(OperatorFields(owner, first, last, phone, email), trB(user, "active"), mask?.toInt()),
        profileRevision,
        permissionsRevision,
        photoHash,
        jpeg)
}
