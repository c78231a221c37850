/*
 * Turns finished or cancelled task runs into upload packets on disk and sends them with their
 * acknowledgements. stage lists the plan ids that can be packaged, prepare builds or reuses one
 * packet per plan, and send uploads it and records the server's answer. A packet is a
 * length-prefixed JSON manifest followed by a JSON body; the manifest holds the body's SHA-256 and
 * per-part hashes. A stored ACK-W is final: send returns early on it and saveAck never overwrites
 * it.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import android.util.JsonWriter
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Stores operator-owned task results as packets on disk and uploads them. */
internal class TaskResultOutbox(context: Context) {
    private val app = context.applicationContext
    /**
     * Results live outside backups; if the directory can't be created, construction fails with
     * "RESULT_DIRECTORY".
     */
    private val folder = File(app.noBackupFilesDir, "task-results-v1").apply { check(isDirectory || mkdirs()) { "RESULT_DIRECTORY" } }

    /**
     * Returns the plan ids of every non-ACTIVE run for this operator and app instance, sorted, as
     * candidates for prepare.
     */
    fun stage(operator: OperatorProfile): List<String> =
        InventoryStore(app).withConnection { db ->
            db.query(
                "SELECT plan_id FROM task_runs WHERE operator_id=? AND app_instance_id=? AND status<>'ACTIVE' ORDER BY plan_id",
                listOf(operator.fields.operatorId, operator.appInstanceId)
            ).map { it.single() as String }
        }

    fun prepare(planId: String, operator: OperatorProfile): ResultPacket {
        check(trUuid(planId))
        val saved = packetFile(planId)
        // An existing packet is returned as is, after checking that it carries the same plan id
        // and the manifest's operator_id and app_instance_id match the caller.
        ResultPacket.read(saved)?.let {
            check(
                it.planId == planId &&
                    it.manifest.json.trS("operator_id") == operator.fields.operatorId &&
                    it.manifest.json.trS("app_instance_id") == operator.appInstanceId
            )
            return it
        }
        // The body is staged in a temp file in the same folder, which the finally block always
        // deletes.
        val tmp = File.createTempFile("result-", ".tmp", folder)
        try {
            // A name-based UUID, so the same instance and plan always give the same result id even
            // if the packet is rebuilt.
            val resultId = UUID.nameUUIDFromBytes(("HIAI_RESULT_V1:${operator.appInstanceId}:$planId").toByteArray(Charsets.UTF_8)).toString()
            val source = InventoryStore(app).withConnection { db ->
                db.transaction {
                    val run = db.query(
                        "SELECT plan_revision,operator_id,app_instance_id,kind,status,started_at_ms,finished_at_ms,inventory_session_id,note FROM task_runs WHERE plan_id=?",
                        listOf(planId)
                    ).single()
                    val revision = run[0] as Long
                    val runOperator = run[1] as String
                    val runInstance = run[2] as String
                    val kind = run[3] as String
                    val status = run[4] as String
                    val started = run[5] as Long
                    val finished = run[6] as Long
                    val inventory = run[7] as String?
                    check(
                        runOperator == operator.fields.operatorId &&
                            runInstance == operator.appInstanceId &&
                            revision > 0 &&
                            started > 0 &&
                            finished >= started
                    )
                    check(status in setOf("FINISHED", "CANCELLED") && kind in setOf("INVENTURA", "BTK", "SERVIS"))
                    // Only INVENTURA runs may and must have an inventory session id.
                    check(if (kind == "INVENTURA") inventory != null && trUuid(inventory) else inventory == null)
                    // Rows are sorted byte-wise by gtin then serial, so the same rows always yield
                    // the same item order.
                    val observed = db.query(
                        "SELECT gtin,serial_number,record_id,raw_text,raw_hex,scanned_at_ms,scan_time_zone_id,observation_note FROM task_observed WHERE plan_id=? ORDER BY gtin COLLATE BINARY,serial_number COLLATE BINARY",
                        listOf(planId)
                    )
                    // The body is streamed straight to disk rather than built in memory.
                    tmp.outputStream().use { file ->
                        val writer = JsonWriter(file.writer(Charsets.UTF_8))
                        writer.beginObject()
                        writer.name("type").value("HIAI_TASK_RESULT")
                        writer.name("version").value(1L)
                        str(writer, "result_id", resultId)
                        str(writer, "plan_id", planId)
                        writer.name("plan_revision").value(revision)
                        str(writer, "operator_id", runOperator)
                        str(writer, "app_instance_id", runInstance)
                        str(writer, "kind", kind)
                        str(writer, "status", status)
                        writer.name("started_at_ms").value(started)
                        writer.name("finished_at_ms").value(finished)
                        str(writer, "inventory_session_id", inventory)
                        str(writer, "note", run[8] as String)
                        writer.name("items").beginArray()
                        observed.forEach { item ->
                            val gtin = item[0] as String
                            val serial = item[1] as String
                            RegistryKey(gtin, serial)
                            val recordId = item[2] as String?
                            // A missing record id is only accepted for inventory runs.
                            check(if (recordId == null) kind == "INVENTURA" else trUuid(recordId))
                            writer.beginObject()
                            str(writer, "gtin", gtin)
                            str(writer, "serial_number", serial)
                            str(writer, "record_id", recordId)
                            str(writer, "raw_text", item[3] as String)
                            str(writer, "raw_hex", item[4] as String?)
                            writer.name("scanned_at_ms").value(item[5] as Long)
                            str(writer, "scan_time_zone_id", item[6] as String)
                            str(writer, "observation_note", item[7] as String)
                            writer.endObject()
                        }
                        writer.endArray()
                        writer.endObject()
                        writer.flush()
                        // The body is forced to storage before it is measured and hashed.
                        file.fd.sync()
                    }
                    // The transaction's result is these identity fields, later merged into the
                    // manifest.
                    JSONObject()
                        .put("result_id", resultId)
                        .put("plan_id", planId)
                        .put("plan_revision", revision)
                        .put("operator_id", runOperator)
                        .put("app_instance_id", runInstance)
                        .put("kind", kind)
                }
            }
            // The body must be between 1 byte and 64 MiB (64 × 1,048,576).
            check(tmp.length() in 1..TR_TOTAL) { "RESULT_SIZE_LIMIT" }
            val digest = MessageDigest.getInstance("SHA-256")
            val parts = JSONArray()
            tmp.inputStream().use { stream ->
                val input = DataInputStream(stream)
                // Counts down the bytes still to read; a 2.5 MiB body gives parts 0, 1 and 2 of
                // 1,048,576, 1,048,576 and 524,288 bytes.
                var offset = tmp.length()
                var index = 0
                // Hash the body in parts of at most 1 MiB each.
                while (offset > 0) {
                    val size = minOf(offset, TR_PART.toLong()).toInt()
                    val bytes = ByteArray(size)
                    input.readFully(bytes)
                    // The whole-body digest and each part's own hash are fed from the same bytes.
                    digest.update(bytes)
                    parts.put(JSONObject().put("index", index).put("bytes", size).put("sha256", syncSha(bytes)))
                    offset -= size
                    index++
                }
                // Fails if the file holds more bytes than its length reported when reading began.
                check(input.read() == -1)
            }
            val manifestJson = JSONObject()
                .put("type", "HIAI_TASK_RESULT_MANIFEST")
                .put("version", 1)
                .put("bytes", tmp.length())
                .put("sha256", trHex(digest.digest()))
                .put("parts", parts)
                .apply { source.keys().forEach { key -> put(key, source.get(key)) } }
            val manifest = manifestJson.trBytes()
            TrManifest(manifest, "result")
            // Packet layout: manifest length, manifest bytes, then the result body.
            trAtomic(saved) { stream ->
                val output = DataOutputStream(stream)
                output.writeInt(manifest.size)
                output.write(manifest)
                tmp.inputStream().use { input -> input.copyTo(output) }
                output.flush()
            }
            // Rereads the packet from disk so the caller gets exactly what was stored.
            return checkNotNull(ResultPacket.read(saved))
        } finally {
            tmp.delete()
        }
    }

    /**
     * Returns null when no acknowledgement is stored; otherwise the stored status, after
     * revalidating it against this manifest on every read.
     */
    fun savedAck(result: ResultPacket, installation: String): String? {
        val file = ackFile(result.planId)
        val bytes = trOpen(file)?.use { it.readBytes() } ?: return null
        val ack = trJson(bytes)
        val status = ack.trS("status")
        check(status in setOf("ACK-S", "ACK-W"))
        result.manifest.receipt(ack, status, installation)
        return status
    }

    /**
     * The acknowledgement is validated against the expected status before anything is written. An
     * existing ACK-W is kept, so ACK-S may be replaced by ACK-W but never the reverse, and the
     * reread afterwards must return the expected status.
     */
    fun saveAck(result: ResultPacket, ack: JSONObject, expected: String, installation: String) {
        result.manifest.receipt(ack, expected, installation)
        if (savedAck(result, installation) == "ACK-W") return
        trAtomic(ackFile(result.planId)) { it.write(ack.trBytes()) }
        check(savedAck(result, installation) == expected)
    }

    /**
     * Returns "ACK-W" as soon as the server already has an acknowledgement, locally or remotely,
     * so a finished result is not uploaded again. Otherwise it uploads the manifest, then each
     * part tied to the manifest hash, then commits, storing the commit reply as ACK-S. It asks
     * once more and may upgrade to ACK-W.
     */
    fun send(result: ResultPacket, client: TrClient, installation: String): String {
        val m = result.manifest
        val resource = "result_id=${result.id}"
        if (savedAck(result, installation) == "ACK-W") return "ACK-W"
        if (sendCheckAck(client, resource, result, installation)) return "ACK-W"
        val prefix = "result_put&$resource"
        val manifestAck = client.request("$prefix&phase=manifest", m.raw, m.hash).json()
        manifestAck.trFields("status", "manifest_sha256")
        // The server must echo this manifest's hash, or the upload stops here.
        check(manifestAck.trS("status") == "MANIFEST_STORED" && manifestAck.trS("manifest_sha256") == m.hash)
        for (part in m.parts) {
            val reply = client.request(
                "$prefix&phase=part&part=${part.index}&manifest_sha256=${m.hash}",
                result.part(part),
                part.hash,
                "application/octet-stream"
            ).json()
            reply.trFields("status", "manifest_sha256", "index", "sha256")
            // Each reply must name the same part index and hash that were sent.
            check(
                reply.trS("status") == "PART_STORED" &&
                    reply.trS("manifest_sha256") == m.hash &&
                    reply.trN("index") == part.index.toLong() &&
                    reply.trS("sha256") == part.hash
            )
        }
        // The commit carries an empty body and is keyed only by the manifest hash.
        saveAck(result, client.request("$prefix&phase=commit", ByteArray(0), m.hash).json(), "ACK-S", installation)
        if (sendCheckAck(client, resource, result, installation)) return "ACK-W"
        return "ACK-S"
    }

    /**
     * A 404 means no acknowledgement exists yet; any other reply is stored as ACK-W, failing if it
     * doesn't validate.
     */
    private fun sendCheckAck(client: TrClient, resource: String, result: ResultPacket, installation: String): Boolean {
        val check = client.request("result_ack_get&$resource")
        if (check.code == 404) return false
        saveAck(result, check.json(), "ACK-W", installation)
        return true
    }

    /**
     * One packet and one acknowledgement file per plan id, side by side in the results folder.
     */
    private fun packetFile(planId: String) = AtomicFile(File(folder, "$planId.bin"))

    private fun ackFile(planId: String) = AtomicFile(File(folder, "$planId.ack"))

    /**
     * Writes a JSON null for a null value, so optional fields are always present.
     */
    private fun str(j: JsonWriter, name: String, value: String?) {
        j.name(name)
        if (value == null) j.nullValue() else j.value(value)
    }
}
