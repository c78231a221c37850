/*
 * Validates an asset-history JSON document in one streaming pass while hashing the bytes it reads,
 * and returns its header values along with the one asset object that matches a requested key. read
 * walks the top-level object. It buffers the header fields and passes each element of assets to
 * asset, which checks the history records, the status blocks, the maintenance outcomes, the
 * conflicts and the optional process guard. One seen set is shared by every asset, so a record id
 * may appear only once in the whole document. The SHA-256 check against the manifest runs only
 * after the reader reaches end of document.
 */
package com.lorvino.evidence

import android.util.JsonToken
import org.json.JSONObject
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest

internal object HistoryFormat {
    /**
     * Each of these six per-asset status blocks is checked by dimension with detail_code allowed.
     */
    private val dimensions = listOf("lifecycle", "movement", "service", "btk", "inventory", "hygiene")
    /**
     * These are the only values a status block's detail_code may take; outcome blocks may not
     * carry detail_code at all.
     */
    private val details = setOf(
        "PRODEJ", "LIKVIDACE", "ZTRATA", "OSTATNI",
        "UNKNOWN", "RETIREMENT_REASON_CONFLICT", "MOVEMENT_AT_RETIREMENT",
        "MOVEMENT_AFTER_RETIREMENT", "SIMULTANEOUS_MOVEMENT",
        "SIMULTANEOUS_RETURN_DISINFECTION",
    )

    /**
     * Accepts 1 to 128 uppercase letters, digits or underscores, so "REGISTERED_NO_RETIREMENT"
     * passes and "ok" fails.
     */
    private fun code(s: String) = s.matches(Regex("[A-Z0-9_]{1,128}"))
    /**
     * A null date passes, so optional dates may be absent; only the digit shape is checked, so a
     * month of 13 would pass.
     */
    private fun date(s: String?) = s == null || s.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))

    /**
     * A non-string element fails with HISTORY_ID; every id must pass trUuid and appear only once
     * in the array.
     */
    private fun ids(j: JSONObject): List<String> {
        val array = j.getJSONArray("evidence_ids")
        val ids = (0 until array.length()).map { array.get(it) as? String ?: error("HISTORY_ID") }
        check(ids.all(::trUuid) && ids.distinct().size == ids.size)
        return ids
    }

    /**
     * Every evidence id must name a history record of the same asset, so the records must be
     * collected before this is called.
     */
    private fun dimension(d: JSONObject, outcome: Boolean, eventIds: Set<String>) {
        d.trFields("status", "at_ms", "evidence_ids", *(if (outcome) emptyArray() else arrayOf("detail_code")))
        // A missing at_ms falls back to 1 and passes; a value that is present must be positive.
        check(code(d.trS("status")) && (d.trOptN("at_ms") ?: 1L) > 0)
        ids(d).forEach { check(it in eventIds) }
        if (!outcome) d.trOptS("detail_code")?.let { check(it in details) }
    }

    /**
     * Validates one asset and returns its key; seen gathers record ids across all assets, and
     * hasSp makes process_guard part of the field list.
     */
    private fun asset(a: JSONObject, seen: MutableSet<String>, hasSp: Boolean): RegistryKey {
        (listOf(
            "gtin", "serial_number", "approved", "btk_term", "maintenance_outcomes",
            "conflicts", "history",
        ) + dimensions + (if (hasSp) listOf("process_guard") else emptyList())).let {
            a.trFields(*it.toTypedArray())
        }
        val key = RegistryKey(a.trS("gtin"), a.trS("serial_number"))
        check(a.trB("approved"))
        val h = a.getJSONArray("history").trObjects()
        // Holds this asset's record ids, which later resolve evidence ids and correction targets.
        val eventIds = linkedSetOf<String>()
        h.forEach { r ->
            r.trFields("record_id", "origin", "event_type", "event_at_ms", "created_at_ms",
                "effective", "correction_target_id", "correction_target_kind")
            val id = r.trS("record_id")
            val origin = r.trS("origin")
            val event = r.trOptS("event_type")
            // Because seen.add runs first, an id that repeats anywhere in the document fails. A
            // null event_type is allowed only for SCAN or ASSET_APPROVAL; any other value must be
            // E01 to E09. created_at_ms may not precede event_at_ms.
            check(trUuid(id) && seen.add(id) && eventIds.add(id) &&
                origin in setOf("SCAN", "MANUAL", "CORRECTION", "ASSET_APPROVAL") &&
                (if (event == null) origin == "SCAN" || origin == "ASSET_APPROVAL" else event.matches(Regex("E0[1-9]"))) &&
                r.trN("event_at_ms") > 0 && r.trN("created_at_ms") >= r.trN("event_at_ms"))
            r.trB("effective")
            val target = r.trOptS("correction_target_id")
            val targetKind = r.trOptS("correction_target_kind")
            // A correction must target another record, and the target's kind must be SCAN or
            // MANUAL; records of any other origin must carry neither field.
            if (origin == "CORRECTION") {
                check(target != null && target != id && trUuid(target) &&
                    (targetKind == "SCAN" || targetKind == "MANUAL"))
            } else check(target == null && targetKind == null)
        }
        // This is a separate pass so that a correction may target a record listed after it.
        h.forEach { record -> record.trOptS("correction_target_id")?.let { check(it in eventIds) } }
        dimensions.forEach { key ->
            dimension(a.getJSONObject(key), false, eventIds)
        }
        a.getJSONObject("btk_term").let { t ->
            t.trFields("status", "last_date", "due_date", "interval_months", "reason")
            check(
                code(t.trS("status")) && code(t.trS("reason")) &&
                        date(t.trOptS("last_date")) && date(t.trOptS("due_date"))
            )
            // 1..<1_201 allows 1 through 1200 months.
            t.trOptN("interval_months")?.let { check(it in 1..<1_201) }
        }
        a.getJSONObject("maintenance_outcomes").let { o ->
            o.trFields(
                "btk_result", "service_result", "prior_btk_failure_unresolved",
                "prior_service_fault_unresolved"
            )
            // Outcome blocks are checked with outcome set to true, so detail_code is not among
            // their fields.
            listOf("btk_result", "service_result").forEach {
                dimension(o.getJSONObject(it), true, eventIds)
            }
            o.trB("prior_btk_failure_unresolved")
            o.trB("prior_service_fault_unresolved")
        }
        val conflicts = a.getJSONArray("conflicts")
        for (i in 0 until conflicts.length()) {
            // A non-string entry fails with HISTORY_CONFLICT.
            check(code(conflicts.get(i) as? String ?: error("HISTORY_CONFLICT")))
        }
        if (hasSp) {
            val guard = a.getJSONObject("process_guard")
            guard.trFields("active", "archived", "hygiene_ready", "release_blocks")
            val blocks = guard.getJSONArray("release_blocks")
            val textBlocks = (0 until blocks.length()).map { blocks.get(it) as? String ?: error("SP_BLOCK") }
            val active = guard.trB("active")
            val archived = guard.trB("archived")
            // For example, archived false with lifecycle status REGISTERED_NO_RETIREMENT requires
            // active to be true; every other combination requires it to be false.
            check(active == (!archived && a.getJSONObject("lifecycle").trS("status") == "REGISTERED_NO_RETIREMENT"))
            // built only for the checks its constructor runs
            SpSnapshot(
                a.getJSONObject("movement").trS("status"),
                active, archived, guard.trB("hygiene_ready"),
                textBlocks,
            )
        }
        return key
    }

    /**
     * When wanted is null, no asset is selected. m supplies the expected revision and the payload
     * hash.
     */
    fun read(
        input: InputStream,
        m: TrManifest,
        wanted: RegistryKey? = null,
    ): HistoryRead {
        val digest = MessageDigest.getInstance("SHA-256")
        val seen = mutableSetOf<String>()
        val fields = mutableSetOf<String>()
        val top = JSONObject()
        var previous: RegistryKey? = null
        var selected: JSONObject? = null
        var hasSpMode: Boolean? = null
        // Wrapping the input makes the digest cover every byte the reader consumes.
        trReader(DigestInputStream(input, digest)).use { r ->
            r.beginObject()
            while (r.hasNext()) {
                val field = r.nextName()
                check(fields.add(field)) { "HISTORY_DUPLICATE_FIELD" }
                if (field == "assets") {
                    r.beginArray()
                    while (r.hasNext()) {
                        val item = trValue(r) as? JSONObject ?: error("HISTORY_ASSET")
                        // The first asset sets the mode, and every later asset must match it.
                        val hasSp = item.has("process_guard")
                        check(hasSpMode == null || hasSpMode == hasSp) { "SP_MIXED_SCHEMA" }
                        hasSpMode = hasSp
                        val key = asset(item, seen, hasSp)
                        // Keys must strictly increase under taskItemOrder, so a repeated key also
                        // fails.
                        check(previous == null || taskItemOrder.compare(previous, key) < 0) { "HISTORY_ASSET_ORDER" }
                        if (key == wanted) selected = item
                        previous = key
                    }
                    r.endArray()
                } else {
                    // Any unknown top-level field fails.
                    check(field in setOf(
                        "type", "version", "revision", "registry_revision", "generated_at_ms"
                    ))
                    top.put(field, trValue(r))
                }
            }
            r.endObject()
            // Any content after the closing brace fails.
            check(r.peek() == JsonToken.END_DOCUMENT)
        }
        // The assets field is required, although an empty array passes.
        check("assets" in fields)
        top.trFields("type", "version", "revision", "registry_revision", "generated_at_ms")
        val info = HistoryInfo(
            top.trN("revision"), top.trOptN("registry_revision"),
            top.trN("generated_at_ms"), top.trN("version"),
        )
        // version must be 1 or 2. Version 2 is required exactly when assets carry process_guard,
        // and with no assets either version passes. revision must equal the manifest's. A
        // registry_revision that is present must lie between 1 and 999,999,999.
        check(
            top.trS("type") == "HIAI_ASSET_HISTORY" && info.version in 1..<3 &&
                (hasSpMode == null || hasSpMode == (info.version == 2L)) && info.revision == m.json.trN("revision") &&
                info.generated > 0 && info.registryRevision?.let { it in 1..<1_000_000_000L } != false
        )
        // The hash is compared last, so a structural error is reported before a hash mismatch.
        check(
            trHex(digest.digest()) == m.payloadHash
        ) { "HISTORY_WHOLE_HASH" }
        return HistoryRead(info, selected)
    }
}
