/*
 * Fetches the pending task plans for the stored operator, checks each one against its listed
 * metadata, stores it, reads it back and acknowledges it to the server. receive wraps receivePlans
 * and turns any failure except cancellation into a status line. It runs TaskTransfer.sync after
 * both success and a caught failure, but not after cancellation. A failing plan is counted and the
 * loop moves on, so the result reports accepted against pending.
 */
package com.lorvino.evidence

import android.content.Context

import java.util.concurrent.CancellationException

import org.json.JSONObject

object TaskDelivery {
    fun receive(
        context: Context,
        device: String,
        request: (String, String?) -> TaskHttpReply
    ): String = try {
        receivePlans(context, device, request)
    } catch (cause: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming a status text.
        throw cause
    } catch (cause: Exception) {
        "ÚKOLY NEPOTVRZENY – ${cause.message ?: "chyba příjmu"}"
    }.also { TaskTransfer.sync(context, device) }

    private fun receivePlans(
        context: Context,
        device: String,
        request: (String, String?) -> TaskHttpReply
    ): String {
        val profile = OperatorStore(context).load() ?: return "ÚKOLY – chybí profil"
        val operator = profile.fields.operatorId
        val store = TaskStore(context)
        val pending = request("task_pending", null)
        when (pending.code) {
            // 403 returns a fixed message, and any code other than 200 throws, which receive
            // reports.
            403 -> return "ÚKOLY NEPOTVRZENY – zařízení nemá přidělení"
            200 -> Unit
            else -> error("TASK_PENDING_HTTP_${pending.code}")
        }
        val records = json(pending).getJSONArray("pending").let { rows ->
            List(rows.length()) { meta(rows.getJSONObject(it)) }
        }
        // The whole listing is refused before any import if one entry has another owner or an id
        // repeats.
        check(records.all { it.owner == operator }) { "TASK_OPERATOR_MISMATCH" }
        check(records.map { it.id }.distinct().size == records.size) { "TASK_DUPLICATE_ID" }
        var accepted = 0
        var failed = 0
        for (record in records) {
            try {
                val reply = request("task_get&${record.query}", null)
                if (reply.code != 200) error("TASK_GET_HTTP_${reply.code}")
                // The declared hash and revision must match the listing, and syncSha of the body
                // must equal the listed hash.
                check(
                    reply.type == "application/json" &&
                        reply.hash == record.hash &&
                        reply.revision == record.revision.toString() &&
                        syncSha(reply.bytes) == record.hash
                ) { "TASK_HASH_OR_REVISION" }
                val plan = TaskJson.read(reply.bytes.inputStream())
                check(
                    plan.id == record.id &&
                        plan.revision == record.revision &&
                        plan.operatorId == operator
                ) { "TASK_IDENTITY" }
                store.importPlan(plan, profile)
                // Comparing the stored plan with the parsed one by equals confirms the import
                // before the server is told.
                check(store.detail(record.id, operator) == plan) { "TASK_READBACK" }
                val ack = request("task_ack&${record.query}", record.hash)
                check(ack.code == 200 || ack.code == 201) { "TASK_ACK_HTTP_${ack.code}" }
                val accept = json(ack)
                // Meta is a data class, so meta(accept) == record needs the same id, revision,
                // owner and hash echoed back.
                check(
                    accept.text("status") == "ACK-A" &&
                        accept.text("device") == device &&
                        meta(accept) == record
                ) { "TASK_ACK_MISMATCH" }
                accepted++
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                failed++
            }
        }
        // For example, with 3 listed and one failing, this gives "ÚKOLY NEPOTVRZENY – ACK-A 2/3,
        // čeká 1".
        return if (failed == 0) "ÚKOLY ACK-A $accepted/${records.size}"
        else "ÚKOLY NEPOTVRZENY – ACK-A $accepted/${records.size}, čeká $failed"
    }

    private data class Meta(
        val id: String,
        val revision: Long,
        val owner: String,
        val hash: String,
    ) {
        val query: String get() = "plan_id=$id&revision=$revision"
    }

    private fun meta(json: JSONObject): Meta {
        val raw = json.get("revision")
        // org.json yields Int or Long for whole numbers, and any other type, such as a Double or a
        // String, is rejected.
        val revision = when (raw) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> error("TASK_REVISION")
        }
        val value = Meta(
            id = json.text("plan_id"),
            revision = revision,
            owner = json.text("operator_id"),
            hash = json.text("sha256")
        )
        // Failing here throws IllegalStateException, which aborts the whole listing or counts one
        // failed plan inside the loop.
        check(
            OperatorValidation.isInstanceId(value.id) &&
                value.revision > 0 &&
                value.owner.matches(Regex("[0-9]{1,32}")) &&
                value.hash.matches(Regex("[0-9a-f]{64}"))
        )
        return value
    }

    /**
     * Only an exact "application/json" type passes, so a type with a charset parameter also fails.
     */
    private fun json(reply: TaskHttpReply): JSONObject = reply
        .takeIf { it.type == "application/json" }
        ?.let { JSONObject(it.bytes.toString(Charsets.UTF_8)) }
        ?: error("TASK_CONTENT_TYPE")

    /**
     * A missing key throws from get, and a value that is not a String gives TASK_FIELD_ with the
     * key.
     */
    private fun JSONObject.text(key: String): String =
        get(key) as? String ?: error("TASK_FIELD_$key")
}
