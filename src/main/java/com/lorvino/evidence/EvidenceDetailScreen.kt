/*
 * Shows one saved evidence record: its event header, every stored field (a tap copies it to the
 * clipboard) and the record's sync state. A LaunchedEffect keyed on the record and a retry counter
 * reads the record on the IO dispatcher; a failed read shows the store's message and a retry. The
 * sync state is read again whenever the SYNC state changes, so it follows the journal.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the detail view from four pieces of state. detail and errorMessage come from the record
 * load, syncStatus from a second effect that waits on detail, and copied holds the name of the
 * last copied field. The column shows exactly one of three things: the error with a retry, the
 * loading text, or the record. ZPĚT follows in every case.
 */
@Composable
fun EvidenceDetailScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    recordId: String,
    onClose: () -> Unit,
) {
    // One store per activity, reused across recompositions and reloads.
    val store = remember(activity) { EvidenceDetailStore(activity) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val sync by AndroidSync.state.collectAsState()
    // Each tap on retry bumps this and restarts the load effect.
    var reloadRequest by remember { mutableStateOf(0) }
    var detail by remember { mutableStateOf<EvidenceDetail?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var syncStatus by remember { mutableStateOf<DetailSyncStatus?>(null) }
    var copied by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(recordId, reloadRequest) {
        // Clearing both first makes a retry show the loading text instead of the old error.
        detail = null
        errorMessage = null
        try {
            detail = withContext(Dispatchers.IO) { readEvidenceDetail(store, recordId) }
        } catch (e: CancellationException) {
            // Rethrown so leaving the screen or switching record id cancels the read quietly.
            throw e
        } catch (e: Exception) {
            // A store failure without a message gets a generic text.
            errorMessage = e.message ?: "Záznam nelze načíst."
        }
    }
    // recordSyncStatus never throws; it answers UNKNOWN when the journal cannot be read.
    LaunchedEffect(detail, sync) {
        // Reset so the label reads "zjišťuji…" while the journal is read again for the new sync
        // state.
        syncStatus = null
        // With no record loaded, or after a failed load, there is nothing to look up.
        val loaded = detail ?: return@LaunchedEffect
        syncStatus = withContext(Dispatchers.IO) { syncEvidenceDetail(activity, loaded) }
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
        Text("DETAIL ZÁZNAMU", style = MaterialTheme.typography.titleLarge)
        val loaded = detail
        if (errorMessage != null) {
            Text(errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
            Button(onClick = { reloadRequest += 1 }, content = repeatButtonLambda)
        } else if (loaded == null) {
            Text("Načítám záznam…")
        } else {
            // Turns the stored evidence into the timestamp, serial, GTIN and location label used
            // on the card.
            val presentation = HistoryPresentation.item(loaded.record.evidence)
            Card(modifier = Modifier.fillMaxWidth()) {
                EventHistoryHeader(loaded.record.details?.type)
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(presentation.timestamp, style = MaterialTheme.typography.bodySmall)
                    Text("SN: ${presentation.serialNumber}", style = MaterialTheme.typography.titleMedium)
                    Text("GTIN: ${presentation.gtin}", style = MaterialTheme.typography.bodyMedium)
                    Text("Uloženo · ${presentation.locationLabel}", style = MaterialTheme.typography.bodySmall)
                    // A blank note is hidden as if none were stored.
                    loaded.record.details?.note?.takeIf { it.isNotBlank() }?.let { Text("Poznámka: $it") }
                    // Shown only for records that carry an inventory status.
                    loaded.inventoryStatus?.let { Text("Inventura: ${it.name}") }
                }
            }
            Text("Stav odeslání: ${syncStatus?.label ?: "zjišťuji…"}", style = MaterialTheme.typography.titleMedium)
            Text("Klepnutím na pole jej zkopíruješ.", style = MaterialTheme.typography.bodySmall)
            copied?.let { Text("Zkopírováno: $it", color = MaterialTheme.colorScheme.primary) }
            // Names and values are paired by position. zip stops at the shorter list, so both must
            // keep the same order and length. The ASCII group separator is displayed as [GS], but
            // the raw value is what gets copied.
            EvidenceDetailRead.columns.zip(loaded.values).forEach { (name, value) ->
                Text(
                    "$name: ${when (value) { null -> "NULL"; is String -> value.replace("\u001D", "[GS]"); else -> value.toString() }}",
                    modifier = Modifier.fillMaxWidth().clickable {
                        // The copy runs in the screen's scope, and copied is set only after
                        // copyDetailField returns. A null value is copied as the text NULL.
                        scope.launch {
                            copyDetailField(name, value ?: "NULL", clipboard)
                            copied = name
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // ZPĚT is shown in every state, so the screen can be left during a load or after an error.
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("ZPĚT") }
    }
}
