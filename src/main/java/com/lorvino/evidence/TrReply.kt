/*
 * Wraps one HTTP reply and checks status, content type and body hash before handing the body on.
 * json() allows only 200 or 201 with exactly "application/json", so a charset suffix fails.
 * exact() allows only 200, and the hash must match syncSha of the body.
 */
package com.lorvino.evidence

import org.json.JSONObject

data class TrReply(
    val code: Int,
    val type: String,
    val hash: String?,
    val bytes: ByteArray
) {
    fun json(): JSONObject {
        check(code == 200 || code == 201) { "TRANSFER_HTTP_$code" }
        check(type == "application/json")
        return trJson(bytes)
    }

    fun exact(typeExpected: String): ByteArray {
        check(code == 200) { "TRANSFER_HTTP_$code" }
        check(type == typeExpected && hash == syncSha(bytes)) { "TRANSFER_RESPONSE_HASH" }
        return bytes
    }
}
