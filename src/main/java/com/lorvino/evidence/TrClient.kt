/*
 * Performs one HTTPS exchange with the transfer endpoint and checks that the server speaks the
 * expected result or history contract. `request` sends the token on every call and caps both the
 * upload and the response body at 1,048,576 bytes. It returns the status code, the bare media
 * type, the server's hash header and the body as a `TrReply`. `capability` is built on `request`
 * and throws unless the server reports exactly the contract values listed there.
 */
package com.lorvino.evidence

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class TrClient(private val token: String) {
    fun request(query: String, body: ByteArray? = null, hash: String? = null, contentType: String = "application/json"): TrReply {
        val url = syncUrl("https://transfer.example/easy-sync-test.php?op=$query")
        val connection = url.openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx comes back as its own status code with an empty
            // body.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.useCaches = false
            connection.setRequestProperty("X-Evidence-Token", token)
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (body == null) connection.requestMethod = "GET" else {
                // Uploads are limited to one part and must carry the matching SHA-256.
                check(body.size <= TR_PART && hash != null && trHash(hash) && (body.isEmpty() || syncSha(body) == hash))
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("X-Evidence-SHA256", hash)
                connection.setRequestProperty("Content-Type", contentType)
                // A fixed length sends a Content-Length header and streams the body instead of
                // buffering it.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val output = ByteArrayOutputStream()
            // Bodies are read only for 200 and 201; any other code returns an empty body rather
            // than throwing here.
            if (code == 200 || code == 201) connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so for example 1,044,000 bytes
                    // already held plus a full 8,192-byte read throws.
                    check(output.size() + read <= 1_048_576) { "TRANSFER_RESPONSE_LIMIT" }
                    output.write(buffer, 0, read)
                }
            }
            return TrReply(
                code,
                connection.contentType.orEmpty().substringBefore(';').trim(),
                connection.getHeaderField("X-Evidence-SHA256"),
                output.toByteArray(),
            )
        } finally {
            // The connection is released even when a limit check throws.
            connection.disconnect()
        }
    }

    fun capability(type: String) {
        // The query becomes, for example, "result_capabilities" or "history_capabilities".
        val data: JSONObject = request("${type}_capabilities").json()
        data.trFields("contract", "version", "multipart", "part_limit", "max_parts")
        // Any type other than "result" is checked against the history contract.
        check(data.trS("contract") == if (type == "result") "HIAI_TASK_RESULT" else "HIAI_ASSET_HISTORY")
        // These values match the limits `TrManifest` enforces on each part and on the part count.
        check(data.trN("version") == 1L && data.trB("multipart") && data.trN("part_limit") == TR_PART.toLong() &&
            data.trN("max_parts") == 64L)
    }
}
