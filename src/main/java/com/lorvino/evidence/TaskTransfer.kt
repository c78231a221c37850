/*
 * Uploads pending task results and then refreshes the offline asset history, publishing each stage
 * through the shared `state` flow so observers can follow one sync run. `sync` builds a `TrClient`
 * from the stored token envelope first, and a missing token or a device mismatch ends the run
 * before anything is staged. The result phase prepares every staged id, checks the server's result
 * capability, then sends the prepared packets, recording one status per plan id. The history phase
 * runs even if the result phase failed, and the final state carries the merged summary lines.
 */
package com.lorvino.evidence

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

internal object TaskTransfer {
    val state = MutableStateFlow(TransferState())

    fun sync(context: Context, device: String) {
        val app = context.applicationContext
        // Without an operator profile the method returns silently and leaves the previous state
        // untouched.
        val profile = OperatorStore(app).load() ?: return
        val results = linkedMapOf<String, String>()
        // Interim states carry this value and the final state carries one more; for example, a
        // previous generation of 4 gives interim states 5 and a final state of 6.
        val generation = state.value.generation + 1
        state.value = TransferState("VÝSLEDKY – synchronizace", "HISTORIE – synchronizace", generation = generation)
        // Any failure here, including the device check, publishes the key-failure state and stops
        // before results are staged or sent.
        val client = try {
            val store = PostmanTokenStore(app)
            val envelope = checkNotNull(store.load())
            check(store.device(envelope) == device)
            TrClient(envelope)
        } catch (e: Exception) {
            state.value = TransferState("VÝSLEDKY NEPOTVRZENY – klíč", "HISTORIE NEPOTVRZENA – klíč", generation = generation)
            return
        }
        val resultLine = try {
            val outbox = TaskResultOutbox(app)
            val ids = outbox.stage(profile)
            var failed = 0
            // A packet that fails to prepare is marked unconfirmed and counted, and it is left out
            // of sending; cancellation is rethrown so it is never reported as a failure.
            val packets = ids.mapNotNull { id ->
                try {
                    val packet = outbox.prepare(id, profile)
                    results[id] = outbox.savedAck(packet, device) ?: "ČEKÁ NA SYNC"
                    packet
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    results[id] = "NEPOTVRZENO"
                    failed++
                    null
                }
            }
            // This runs after preparation but before any send, so an incompatible server leaves
            // only the prepared statuses and yields the generic failure line.
            client.capability("result")
            packets.forEach { packet ->
                try {
                    results[packet.planId] = outbox.send(packet, client, device)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed++
                    // A result already acknowledged as stored keeps its status.
                    if (results[packet.planId] != "ACK-S") results[packet.planId] = "NEPOTVRZENO"
                }
            }
            "VÝSLEDKY ACK-W ${results.values.count { it == "ACK-W" }}/${ids.size} | ACK-S ${results.values.count { it == "ACK-S" }}${if (failed > 0) " | NEPOTVRZENY $failed" else ""}"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "VÝSLEDKY NEPOTVRZENY – ${e.message ?: "chyba SYNC"}"
        }
        // Results are published before the history phase starts, so they stay visible even if
        // history fetching fails or takes long.
        state.value = TransferState(resultLine, "HISTORIE – synchronizace", results.toMap(), generation)
        var history: HistoryInfo? = null
        val historyLine = try {
            client.capability("history")
            history = AssetHistoryCache(app, profile, device).update(client)
            // A null update means the server has no history publication.
            if (history == null) "HISTORIE – na serveru není publikace"
            else "HISTORIE REV ${history.revision} – OFFLINE DATA"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "HISTORIE NEPOTVRZENA – ${e.message ?: "chyba SYNC"}"
        }
        state.value = TransferState(resultLine, historyLine, results.toMap(), generation + 1, history)
    }
}
