/*
 * Shows a read-only view of stored evidence records, one page at a time, newest first. The
 * composable keeps busy, failed, status, result and page index as remembered state and passes
 * setters for them to execute. execute reads a page on the IO dispatcher and writes the outcome
 * back through those setters. Every load goes through execute, whose busy guard lets only one read
 * run at a time, and the buttons and back handling are disabled while it runs.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EvidenceReadScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    onClose: () -> Unit
) {
    // Keyed on the activity, so the store is rebuilt only when a different activity is passed.
    val store = remember(activity) { EvidenceReadStore(activity) }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Čtu databázi…") }
    var result by remember { mutableStateOf<EvidenceReadPage?>(null) }
    var pageNumber by remember { mutableStateOf(0) }
    // Runs once, when the screen first enters composition, and loads page 0.
    LaunchedEffect(Unit) { execute(scope, { busy }, { busy = it }, { failed = it }, { result = it }, { status = it }, store, { pageNumber = it }, 0) }

    // Back presses are swallowed while a read is running, so the screen cannot close mid-read.
    BackHandler { if (!busy) onClose() }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("READ – TEST ČTENÍ", style = MaterialTheme.typography.headlineSmall)
        Text("BUILD 0.5.0-4.1 | Pouze čtení – bez změny dat.")
        Text(status, color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        // Retries at pageNumber, which changes only after a successful read, so after a failed
        // step to another page this reloads the last page that loaded.
        if (failed) Button({ execute(scope, { busy }, { busy = it }, { failed = it }, { result = it }, { status = it }, store, { pageNumber = it }, pageNumber) }, Modifier.fillMaxWidth(), !busy) { Text("ZNOVU NAČÍST") }
        result?.let { page ->
            Text("Stránka ${pageNumber + 1} | Nejnovější první")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ execute(scope, { busy }, { busy = it }, { failed = it }, { result = it }, { status = it }, store, { pageNumber = it }, pageNumber - 1) }, enabled = !busy && pageNumber > 0) { Text("PŘEDCHOZÍ") }
                // Next is enabled only when the loaded page reports hasNext.
                TextButton({ execute(scope, { busy }, { busy = it }, { failed = it }, { result = it }, { status = it }, store, { pageNumber = it }, pageNumber + 1) }, enabled = !busy && page.hasNext) { Text("DALŠÍ") }
            }
            // Record numbers count from the page index in steps of 10: on pageNumber 2 the fourth
            // record (i = 3) shows as 2 * 10 + 3 + 1 = 24.
            page.records.forEachIndexed { i, record ->
                Text("ZÁZNAM ${pageNumber * EvidenceRead.PAGE_SIZE.toLong() + i + 1L}", style = MaterialTheme.typography.titleMedium)
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        EvidenceWrite.columns.zip(EvidenceWrite.values(record)).forEach { (name, value) ->
                            Text("$name: ${when(value){null->"NULL"; is String -> value.replace("\u001D","[GS]"); else -> value.toString()}}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        TextButton(onClose, Modifier.fillMaxWidth(), enabled = !busy) { Text("ZPĚT") }
    }
}

// Reads one page of the newest records off the main thread; ignored while a read is still running.
private fun execute(
    scope: CoroutineScope,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setFailed: (Boolean) -> Unit,
    setResult: (EvidenceReadPage?) -> Unit,
    setStatus: (String) -> Unit,
    store: EvidenceReadStore,
    setPage: (Int) -> Unit,
    pageIndex: Int
) {
    // busy is read through a lambda so the check sees the current state, not a value captured at
    // composition.
    if (busy()) return
    // Clearing the result hides the previous page while the new one loads.
    setBusy(true); setFailed(false); setResult(null); setStatus("Čtu databázi…")
    scope.launch {
        // Cancellation is rethrown so the scope can cancel the coroutine. Any other exception
        // marks the read failed and shows its class name and message. finally clears busy on every
        // path.
        try {
            val page = withContext(Dispatchers.IO) { store.read(EvidenceFilter.Latest, pageIndex) }
            // The index is committed only after the read succeeds, so the page label and record
            // numbers always match the page shown.
            setPage(pageIndex)
            setResult(page)
            setStatus(if (page.records.isEmpty()) "OK – ŽÁDNÝ ZÁZNAM" else "READ PASS – ${page.records.size} záznamů na stránce")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { setFailed(true); setStatus("READ FAIL – ${e.javaClass.simpleName}: ${e.message.orEmpty()}") } finally { setBusy(false) }
    }
}
