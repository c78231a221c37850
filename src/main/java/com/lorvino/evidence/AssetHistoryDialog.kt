/*
 * The bed card opened from a task plan's bed list: the bed's MASTER state from the cached WIN
 * history, its line in the local registry, the evidence events stored on this phone and the
 * operator's task lines for the bed. It loads on the IO dispatcher and again whenever a transfer,
 * a task run or a receipt changes.
 */
package com.lorvino.evidence

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the bed card in two stages. loadAssetCard does every blocking read: the history cache,
 * the evidence rows, the task store and the registry. It packs them into one AssetCardData.
 * AssetHistoryDialog runs it off the main thread and renders the result as one lazy list. A load
 * failure shows its message and a retry above whatever card is still held. The MASTER section
 * comes from the cached JSON only when that cache yields an asset.
 */
private fun loadAssetCard(context: Context, operator: OperatorProfile, key: RegistryKey, receipts: Map<String, String>): AssetCardData {
    // The history cache belongs to the registered device; without a key there is no MASTER state.
    val tokens = PostmanTokenStore(context)
    // The pair is (history, null) on a successful read and (null, reason) when the read throws. It
    // is (null, null) when no token is stored, so the card then shows the missing-bed text with no
    // error line.
    val (master, masterError) = try {
        tokens.load()?.let { AssetHistoryCache(context, operator, tokens.device(it)).read(key) } to null
    } catch (cause: Exception) {
        null to (cause.message ?: "Historie WIN není ověřena.")
    }
    // The record must match on both GTIN and serial. The newest scan comes first, and record_id
    // breaks ties between scans in the same millisecond. event_type may be NULL for an untyped
    // scan.
    val local = InventoryStore(context).withConnection {
        it.query(
            "SELECT record_id,event_type,scanned_at_ms FROM evidence_records WHERE gtin=? AND serial_number=? ORDER BY scanned_at_ms DESC,record_id",
            listOf(key.gtin, key.serialNumber),
        )
    }.map { LocalHistoryEvent(it[0] as String, it[1] as String?, it[2] as Long) }
    val tasks = TaskStore(context)
    // The execution states and the receipts passed in refine each task's own status into the
    // single label shown on the card.
    val states = TaskExecutionStore(context).states(operator)
    // A task is kept only when its detail lists this key among its items, so each of the
    // operator's tasks costs one detail read.
    val lines = tasks.list(operator.fields.operatorId)
        .filter { key in tasks.detail(it.id, operator.fields.operatorId).items }
        .map { AssetTaskLine(it.title, it.kind.label, it.plannedDate, taskStatusLabel(it.status, states[it.id], receipts[it.id])) }
    // The registry lookup also runs here, on the IO dispatcher the dialog calls this from.
    return AssetCardData(master, masterError, RegistryReadStore(context).lookup(key), local, lines)
}

@Composable
fun AssetHistoryDialog(operator: OperatorProfile, key: RegistryKey, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val transfer by TaskTransfer.state.collectAsState()
    val execution by TaskExecutionStore.changes.collectAsState()
    val receipts = rememberTaskReceipts(context, operator)
    // Keyed on the bed, so opening another bed starts from an empty card.
    var card by remember(key) { mutableStateOf<AssetCardData?>(null) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    // Bumped by the retry button; any change restarts the load effect.
    var reload by remember { mutableStateOf(0) }
    // A new transfer generation, execution change or receipt map cancels the running load and
    // starts a fresh one. card is not cleared first, so the previous card stays visible until the
    // new one replaces it.
    LaunchedEffect(key, transfer.generation, execution, receipts, reload) {
        error = null
        try {
            card = withContext(Dispatchers.IO) { loadAssetCard(context, operator, key, receipts) }
        } catch (cause: CancellationException) {
            // Rethrown so a load cancelled by a key change is not shown as an error.
            throw cause
        } catch (cause: Exception) {
            error = cause.message ?: "Kartu lůžka nelze načíst."
        }
    }
    // Formats the epoch-millisecond times of both history lists in the device's default time zone.
    val time = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.US)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = backButtonLabel) },
        dismissButton = { TextButton(onClick = { AndroidSync.start(context) }, content = syncLabel) },
        title = { Text("KARTA LŮŽKA") },
        text = {
            val data = card
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                item { Text("SN ${key.serialNumber} | GTIN ${key.gtin}", fontWeight = FontWeight.Bold) }
                // A failed reload shows its message and retry above the card still held from the
                // last successful load.
                error?.let { message ->
                    item { Text(message, color = MaterialTheme.colorScheme.error) }
                    item { TextButton(onClick = { reload++ }, content = retryLabel) }
                }
                // With no card yet the list ends here. The loading text shows only while no error
                // is pending.
                if (data == null) {
                    if (error == null) item { Text("Načítám…") }
                    return@LazyColumn
                }
                data.masterError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                val asset = data.master?.asset
                if (asset == null) {
                    item(content = masterBedUnavailableText)
                } else {
                    // asset is read from master, so master is non-null in this branch.
                    item { Text("MASTER WIN | revize ${data.master.info.revision}", fontWeight = FontWeight.Bold) }
                    // Each of these six sections is an object whose status string becomes one
                    // line, such as "service: <status>".
                    items(listOf("lifecycle", "movement", "service", "btk", "inventory", "hygiene")) { Text("$it: ${asset.getJSONObject(it).getString("status")}") }
                    item {
                        val term = asset.getJSONObject("btk_term")
                        // The due date is appended only when due_date is not JSON null, so a term
                        // without one reads just "BTK termín: <status>".
                        Text("BTK termín: ${term.getString("status")}" + if (term.isNull("due_date")) "" else " do ${term.getString("due_date")}")
                    }
                    val history = asset.getJSONArray("history")
                    // The JSON array is copied into a list of objects so items can render it in
                    // cached order.
                    items((0 until history.length()).map(history::getJSONObject)) {
                        // An entry without an event type falls back to its origin field.
                        Text("${if (it.isNull("event_type")) it.getString("origin") else it.getString("event_type")} | ${time.format(it.getLong("event_at_ms"))}")
                    }
                }
                // One line for each of the four registry outcomes; only Found carries the
                // production date.
                item {
                    Text(
                        when (val registry = data.registry) {
                            is RegistryLookupResult.Found -> "LŮŽKO V REGISTRU | výroba ${registry.asset.productionDateIso}"
                            is RegistryLookupResult.NotFound -> "LŮŽKO NENÍ V REGISTRU"
                            RegistryLookupResult.NotReady -> "REGISTR NENÍ PŘIPRAVEN"
                            is RegistryLookupResult.Error -> "CHYBA ČTENÍ REGISTRU: ${registry.reason}"
                        },
                    )
                }
                item { Text("LOKÁLNÍ UDÁLOSTI", fontWeight = FontWeight.Bold) }
                // items on an empty list adds nothing, so this placeholder row stands in for the
                // list.
                if (data.local.isEmpty()) item(content = noHistoryEventsText)
                // A scan stored without an event type is labelled SKEN.
                items(data.local) { Text("${it.type ?: "SKEN"} | ${time.format(it.at)}") }
                item { Text("ÚKOLY", fontWeight = FontWeight.Bold) }
                if (data.tasks.isEmpty()) item(content = noAssignedTasksText)
                // Each task line joins the kind label, title, planned date and the combined status
                // label.
                items(data.tasks) { Text("${it.kind} | ${it.title} | ${it.date} | ${it.status}") }
            }
        },
    )
}
