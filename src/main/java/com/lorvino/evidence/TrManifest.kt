/*
 * Parses and validates a transfer manifest for a task result or an asset history, and checks
 * upload receipts against it. All validation runs while the object is being constructed, so a
 * malformed manifest throws from the constructor and an instance always has a checked `parts`
 * list. `receipt` later compares a server reply with the manifest's hash, payload hash and
 * identity fields.
 */
package com.lorvino.evidence

import org.json.JSONObject

internal class TrManifest(val raw: ByteArray, val type: String) {
    val json = trJson(raw)
    /**
     * `receipt` requires the reply's manifest_sha256 to equal this value.
     */
    val hash = syncSha(raw)
    val size = json.trN("bytes")
    val payloadHash = json.trS("sha256")
    val identityFields = if (type == "result") {
        listOf("result_id", "plan_id", "plan_revision", "operator_id", "app_instance_id", "kind")
    } else listOf("revision")
    val parts: List<TrPart> = buildList {
        check(raw.size in 1..1_048_576 && type in setOf("result", "history"))
        json.trFields("type", "version", "bytes", "sha256", "parts", *identityFields.toTypedArray())
        check(json.trS("type") == if (type == "result") "HIAI_TASK_RESULT_MANIFEST" else "HIAI_ASSET_HISTORY_MANIFEST")
        // The 67,108,864-byte ceiling equals 64 parts of at most 1,048,576 bytes each.
        check(json.trN("version") == 1L && this@TrManifest.size in 1..TR_TOTAL && trHash(payloadHash))
        if (type == "result") {
            listOf("result_id", "plan_id", "app_instance_id").forEach { check(trUuid(json.trS(it))) }
            check(json.trN("plan_revision") > 0 && trOwner(json.trS("operator_id")))
            check(json.trS("kind") in setOf("INVENTURA", "BTK", "SERVIS"))
        } else check(json.trN("revision") in 1..999_999_999L)
        // Each index must equal the part's position, so parts are listed in order starting from 0.
        json.getJSONArray("parts").trObjects().forEachIndexed { index, item ->
            item.trFields("index", "bytes", "sha256")
            val length = item.trN("bytes")
            check(item.trN("index") == index.toLong() && length in 1L..TR_PART && trHash(item.trS("sha256")))
            add(TrPart(index, length.toInt(), item.trS("sha256")))
        }
        // Between 1 and 64 parts whose lengths add up to the declared payload size.
        check(this.size in 1..64 && sumOf { it.bytes.toLong() } == this@TrManifest.size)
    }

    /**
     * Only result manifests accept receipts; any field that differs throws an
     * IllegalStateException.
     */
    fun receipt(r: JSONObject, status: String, device: String) {
        r.trFields("status", "manifest_sha256", "sha256", "device", *identityFields.toTypedArray())
        check(type == "result" && r.trS("status") == status && r.trS("device") == device &&
            r.trS("manifest_sha256") == hash && r.trS("sha256") == payloadHash)
        identityFields.forEach {
            // plan_revision is compared as a number and all other identity fields as strings.
            if (it == "plan_revision") check(r.trN(it) == json.trN(it)) else check(r.trS(it) == json.trS(it))
        }
    }
}
