/*
 * Shows a paged list of saved evidence records, newest first, and opens a detail view for the one
 * tapped. A LaunchedEffect keyed on the page index and a retry counter loads one page from
 * EventHistoryStore on the IO dispatcher. It writes the result into Compose state, which chooses
 * between a loading, error, empty or list view. Paging and retry buttons only change those keys,
 * so every load goes through the same effect. Selecting a record replaces the whole screen with
 * EvidenceDetailScreen until back or its close action clears the selection.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HistoryScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    onClose: () -> Unit,
) {
    // Keyed on the activity, so the store is built once per activity and not on every
    // recomposition.
    val store = remember(activity) { EventHistoryStore(activity) }
    val scroll = rememberScrollState()
    var selectedRecordId by remember { mutableStateOf<String?>(null) }
    var pageIndex by remember { mutableStateOf(0) }
    // Counter whose only job is to restart the load effect; incrementing it reloads the current
    // page.
    var reloadRequest by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var page by remember { mutableStateOf<EventHistoryPage?>(null) }
    var records by remember { mutableStateOf<List<EventHistoryRecord>>(emptyList()) }
    var unavailable by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Changing either key cancels any load still running and starts a new one. All state is
    // cleared first, so nothing from the previous page shows while the next one loads.
    LaunchedEffect(pageIndex, reloadRequest) {
        isLoading = true
        page = null
        records = emptyList()
        unavailable = false
        errorMessage = null
        // Captured here so the IO block reads the page index this run of the effect was started
        // for.
        val requestedPage = pageIndex
        try {
            val loadedPage = withContext(Dispatchers.IO) {
                // No database file yet means there is no history to read.
                if (!File(activity.applicationContext.noBackupFilesDir, DatabaseSchema.FILE_NAME).exists()) {
                    null
                } else {
                    store.read(requestedPage)
                }
            }
            // A missing database file yields null, which shows the "no records yet" text rather
            // than the empty-list text.
            unavailable = loadedPage == null
            page = loadedPage
            records = loadedPage?.records.orEmpty()
            // Each newly loaded page starts scrolled to the top.
            scroll.scrollTo(0)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            errorMessage = "Historii nelze načíst. Zkus to znovu."
            page = null
            records = emptyList()
        } finally {
            // Runs after success, failure and cancellation alike, so the loading text never
            // sticks.
            isLoading = false
        }
    }

    // Back first leaves the detail view, and closes the history only when no record is open.
    BackHandler {
        if (selectedRecordId != null) {
            selectedRecordId = null
        } else {
            onClose()
        }
    }

    selectedRecordId?.let { recordId ->
        EvidenceDetailScreen(
            activity = activity,
            modifier = modifier,
            recordId = recordId,
            onClose = { selectedRecordId = null },
        )
        // Returning early keeps the list out of composition while the detail is open. The state
        // remembered above, including the page index, persists, so closing the detail returns to
        // the same page.
        return
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
        Text("HISTORIE ZÁZNAMŮ", style = MaterialTheme.typography.titleLarge)
        Text("Nejnovější první", style = MaterialTheme.typography.bodySmall)
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (isLoading) {
                Text("Načítám záznamy…")
            } else if (errorMessage != null) {
                Text(errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                // Setting isLoading here hides the error and button at once, before the restarted
                // effect resets the rest.
                Button(
                    onClick = {
                        isLoading = true
                        reloadRequest += 1
                    },
                ) {
                    Text("ZKUSIT ZNOVU")
                }
            } else if (unavailable) {
                Text("Zatím nejsou k dispozici žádné záznamy.")
            } else if (records.isEmpty()) {
                Text("Žádné uložené záznamy.")
            } else records.forEach { item ->
                val presentation = HistoryPresentation.item(item.evidence)
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { selectedRecordId = item.evidence.recordId },
                ) {
                    EventHistoryHeader(item.details?.type)
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(presentation.timestamp, style = MaterialTheme.typography.bodySmall)
                        Text("SN: ${presentation.serialNumber}", style = MaterialTheme.typography.titleMedium)
                        Text("GTIN: ${presentation.gtin}", style = MaterialTheme.typography.bodyMedium)
                        Text("Uloženo · ${presentation.locationLabel}", style = MaterialTheme.typography.bodySmall)
                        Text("OTEVŘÍT DETAIL ›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        // Blank or whitespace-only notes count as absent, so the note heading is
                        // not shown for them.
                        val note = item.details?.note?.takeIf { it.isNotBlank() }
                        if (note != null) {
                            Text("Poznámka", style = MaterialTheme.typography.labelMedium)
                            Text(note, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
        val loadedPage = page
        // The pager appears only when there is more than one page. For example, on page 0 with
        // hasNext false it is hidden, while on pageIndex 2 it shows "Stránka 3" even if hasNext is
        // false. It also stays hidden while loading or after an error, because page is null then.
        if (!isLoading && errorMessage == null && loadedPage != null && (pageIndex > 0 || loadedPage.hasNext)) {
            Text("Stránka ${pageIndex + 1}", style = MaterialTheme.typography.bodySmall)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                // Disabled on the first page so pageIndex never goes below zero.
                TextButton(
                    enabled = pageIndex > 0,
                    onClick = {
                        isLoading = true
                        pageIndex -= 1
                    },
                ) {
                    Text("PŘEDCHOZÍ STRANA")
                }
                // The loaded page's hasNext gates forward paging, so the index only advances from
                // pages the store reported as having a successor.
                TextButton(
                    enabled = loadedPage.hasNext,
                    onClick = {
                        isLoading = true
                        pageIndex += 1
                    },
                ) {
                    Text("DALŠÍ STRANA")
                }
            }
        }
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
            Text("ZAVŘÍT HISTORII")
        }
    }
}
