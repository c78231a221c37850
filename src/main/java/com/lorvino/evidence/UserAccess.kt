/*
 * Helpers for an HTTPS JSON API and for small JSON state files kept in the no-backup directory.
 * apiRequest makes one request per call. It can post a JSON body of limited size with its SHA-256
 * in a header, and it returns the parsed reply only after the status, content type, size and, by
 * default, the reply hash pass. fetchMasterUser uses it to turn the fetched operator profile into a
 * MasterUser after strict checks. saveJsonFile replaces a state file as a whole through AtomicFile and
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
fun validDevice(s: String): Boolean = s.matches(Regex("android[1-9][0-9]{0,8}"))

internal fun noBackupFile(c: Context, name: String) = AtomicFile(File(c.noBackupFilesDir, name))

internal fun readJsonFile(f: AtomicFile): JSONObject? =
    trOpen(f)?.use { input -> trJson(input.readBytes()) }

/**
 * Writes through trAtomic, then re-reads the file and throws IllegalStateException unless the
 * stored JSON text equals value.
 */
internal fun saveJsonFile(f: AtomicFile, value: JSONObject) {
    trAtomic(f) { output -> output.write(value.trBytes()) }
    check(readJsonFile(f)?.toString() == value.toString())
}

internal fun randomHex(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return trHex(bytes)
}

internal fun apiRequest(
    op: String,
    token: String?,
    body: JSONObject? = null,
    hashed: Boolean = true,
): JSONObject {
    // op goes into the query as given, so callers can append further parameters, as in
    // "user_photo_ack_get&proposal_id=...".
    val connection = syncUrl("https://api.sync.example/easy-sync-test.php?op=$op")
        .openConnection() as HttpsURLConnection
    return try {
        // With redirects off, a 3xx answer reaches the status check below and throws UserHttpError.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        token?.let { connection.setRequestProperty("X-Evidence-Token", it) }
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (body != null) {
            val bytes = body.trBytes()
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
        if (code !in 200..201) throw UserHttpError(code)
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
internal fun fetchMasterUser(token: String, owner: String): MasterUser {
    val user = apiRequest("user_profile_get", token)
    user.trFields("type", "version", "operator_id", "first_name", "last_name",
        "phone", "email", "active", "permissions_mask", "profile_revision",
        "permissions_revision", "photo_base64", "photo_sha256")
    check(user.trS("type") == "HIAI_USER_PROFILE" &&
        user.trN("version") == 1L &&
        user.trS("operator_id") == owner)
    val profileRevision = user.trN("profile_revision")
    val permissionsRevision = user.trN("permissions_revision")
    check(profileRevision > 0 && permissionsRevision > 0)
    val mask = user.trOptN("permissions_mask")
    // A missing mask passes to UserQrSettings as null. A present one must lie in 0..511, so toInt
    // below cannot overflow.
    check(mask == null || mask in 0..511L)
    val first = user.trS("first_name")
    val last = user.trS("last_name")
    val phone = user.trS("phone")
    val email = user.trS("email")
    val photoHash = user.trOptS("photo_sha256")
    val photoText = user.trOptS("photo_base64")
    // Photo text and hash must come as a pair: both present or both absent.
    check((photoHash == null) == (photoText == null))
    val jpeg = photoText?.let { text ->
        check(text.length <= 174_764)
        val decoded = Base64.decode(text, Base64.NO_WRAP)
        // Only canonical Base64 whose hash matches is accepted
        check(Base64.encodeToString(decoded, Base64.NO_WRAP) == text &&
            syncSha(decoded) == photoHash)
        OperatorPhotoRules.validateJpeg(decoded)
        // Only proves that the JPEG decodes. The result is released at once and the original bytes
        // are kept.
        OperatorPhotoProcessor.decodeNormalized(decoded).recycle()
        decoded
    }
    return MasterUser(
        UserQrSettings(OperatorFields(owner, first, last, phone, email), user.trB("active"), mask?.toInt()),
        profileRevision,
        permissionsRevision,
        photoHash,
        jpeg)
}

/**
 * User access of a QR activation: the token and device that the server gives for the QR's
 * activation key, kept encrypted in user-access-v2.bin, and the device control exchange.
 */
object UserAccess {
    private const val ALIAS = "hiai-evidence-user-access-v2"

    private fun file(context: Context) = noBackupFile(context, "user-access-v2.bin")

    private fun stored(context: Context): JSONObject? =
        sealedRead(file(context), ALIAS)?.let { trJson(it) }?.also { it.trFields("token", "device") }

    /**
     * Accepts the reply of user_activate or user_resume only when the device is the token's own.
     */
    private fun keep(context: Context, reply: JSONObject): String {
        reply.trFields("token", "device")
        val token = reply.trS("token")
        check(trHash(token) && reply.trS("device") == PostmanTokenStore(context).device(token))
        sealedWrite(file(context), ALIAS, reply.trBytes())
        check(token(context) == token)
        return token
    }

    internal fun activate(context: Context, qr: UserQrSettings): OperatorProfile {
        val key = checkNotNull(qr.activationKey) { "QR neobsahuje aktivační klíč." }
        val operatorId = qr.fields.operatorId
        val token = keep(context, apiRequest("user_activate", null, JSONObject()
            .put("type", "HIAI_USER_ACTIVATION")
            .put("version", 1)
            .put("operator_id", operatorId)
            .put("activation_key", key)))
        val store = OperatorStore(context)
        val instance = store.load()?.appInstanceId ?: java.util.UUID.randomUUID().toString()
        return store.applyMaster(fetchMasterUser(token, operatorId), instance)
    }

    /**
     * Refreshes the stored access; the server may hand over a new token.
     */
    fun resume(context: Context) {
        val token = token(context) ?: return
        keep(context, apiRequest("user_resume", token))
    }

    fun controlIdentity(context: Context): Pair<String, String>? =
        stored(context)?.let { it.trS("device") to it.trS("token") }

    fun token(context: Context): String? = stored(context)?.trS("token")

    fun controlCommand(token: String, device: String): String? {
        val reply = apiRequest("control_get&device=$device", token)
        reply.trFields("contract", "version", "command", "id", "acknowledged")
        return MobileControlPolicy.command(reply.trS("contract"), reply.trN("version"), reply.trS("command"),
            reply.trOptS("id"), reply.trB("acknowledged"), device)
    }

    fun acknowledgeDeactivation(token: String, device: String) {
        val reply = apiRequest("control_ack&device=$device", token, JSONObject()
            .put("contract", "HIAI_MOBILE_CONTROL")
            .put("version", 1)
            .put("command", "DEACTIVATE")
            .put("id", device))
        reply.trFields("status", "id")
        check(reply.trS("status") == "ACKNOWLEDGED" && reply.trS("id") == device)
    }
}
