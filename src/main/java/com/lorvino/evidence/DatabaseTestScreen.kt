/*
 * Four private composables each render one fixed uppercase string. Their RowScope receiver limits
 * callers to row content such as a button's, and private visibility limits them to this file.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable private fun RowScope.OpenTestLabel() { Text("OTEVŘÍT / NAČÍST TEST") }

@Composable private fun RowScope.NewTestLabel() { Text("ZAPSAT NOVÝ TEST") }

@Composable private fun RowScope.TestRecordsLabel() { Text("ČÍST EVIDENČNÍ ZÁZNAMY") }

@Composable private fun RowScope.ScannerLabel() { Text("ZPĚT KE SKENERU") }

/**
 * Diagnostická obrazovka pro databázi evidence.
 *
 * Při chybě testu ji neschovává; naopak ji srozumitelně zobrazuje ve stavovém textu.
 */
@Composable
fun DatabaseTestScreen(
    activity: ComponentActivity,
    modifier: Modifier,
    onClose: () -> Unit
) {
    // The engine is remembered per activity instance, so recompositions reuse it and a different
    // activity gets a new one.
    val engine = remember(activity) { DatabaseEngine(activity) }
    val scope = rememberCoroutineScope()
    // This flag blocks re-entry into runDiagnostics, disables every button and makes Back a no-op,
    // so only one database operation can run at a time.
    var isRunning by remember { mutableStateOf(false) }
    var statusText by remember {
        mutableStateOf("Databáze zatím nebyla otevřena v této relaci.")
    }
    // A null report hides the whole result block; each run clears it, so the previous snapshot
    // never sits next to a new status.
    var lastReport by remember { mutableStateOf<DatabaseSnapshot?>(null) }
    var lastWasError by remember { mutableStateOf(false) }
    var showReadScreen by remember { mutableStateOf(false) }

    // The read screen replaces this entire screen; the early return skips the BackHandler below,
    // so Back goes to the read screen, while the state remembered above stays in composition and
    // is still there when onClose clears the flag.
    if (showReadScreen) {
        EvidenceReadScreen(
            activity = activity,
            modifier = modifier,
            onClose = { showReadScreen = false }
        )
        return
    }

    // Zpět je během práce s databází zachyceno, ale ignorováno.
    BackHandler {
        if (!isRunning) onClose()
    }

    // The state is set synchronously before launching, so the buttons disable on the next frame;
    // the guard on the next line catches a second tap that arrives before that recomposition.
    fun runDiagnostics(withWriteProbe: Boolean) {
        if (isRunning) return
        isRunning = true
        lastWasError = false
        lastReport = null
        statusText = "Pracuji s databází…"

        // The coroutine lives in the composition's scope and is cancelled if this screen leaves
        // composition; only the database call is moved to the IO dispatcher, while state writes
        // happen back in the launching context.
        scope.launch {
            try {
                val report = withContext(Dispatchers.IO) {
                    // Both branches produce a DatabaseSnapshot; true selects writeAndVerify, false
                    // selects inspect.
                    if (withWriteProbe) engine.writeAndVerify() else engine.inspect()
                }
                lastReport = report
                statusText = if (withWriteProbe) {
                    "ZÁPIS + OPĚTOVNÉ OTEVŘENÍ: PASS"
                } else {
                    "OTEVŘENÍ + ČTENÍ: PASS"
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not reported as a FAIL
                // status.
                throw cancelled
            } catch (error: Exception) {
                lastWasError = true
                // The message comes from the exception's simple class name and its message, with a
                // null message turned into an empty string; for example, an IllegalStateException
                // without a message shows as "FAIL – IllegalStateException: ".
                statusText = "FAIL – ${error.javaClass.simpleName}: ${error.message.orEmpty()}"
            } finally {
                // The flag is reset on success, failure and cancellation alike, which re-enables
                // the buttons and Back.
                isRunning = false
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
        Text("BUILD 0.5.0-4.1 – READ", style = MaterialTheme.typography.bodySmall)
        Text("TEST DATABÁZE", style = MaterialTheme.typography.titleLarge)
        Text("SQLite – hi_ai_evidence.db")
        Text(
            "Diagnostický test je oddělen od evidenčních záznamů. Počet ukazuje skutečně uložené záznamy.",
            style = MaterialTheme.typography.bodySmall
        )
        // The error colour is used only when the latest run threw, because lastWasError is reset
        // at the start of every run.
        Text(
            statusText,
            color = if (lastWasError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )

        lastReport?.let { report ->
            Text("Verze schématu: ${report.schemaVersion}")
            Text("SQLite: ${report.sqliteVersion}")
            Text("Tabulka evidence_records: OK")
            Text("Počet evidenčních záznamů: ${report.evidenceCount}")
            // These are constant labels that appear whenever a run returned a snapshot without
            // throwing.
            Text("Integrita: OK | Cizí klíče: ON")
            val probe = report.probe
            if (probe == null) {
                Text("Testovací záznam dosud neexistuje.")
            } else {
                Text("UUID testovacího záznamu")
                // Selection lets the user copy the UUID.
                SelectionContainer {
                    Text(probe.uuid)
                }
                // The time is formatted in the device's default time zone, with the numeric offset
                // (such as +0100) appended by the Z pattern letter.
                Text(
                    "Čas zápisu: " +
                        SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.US)
                            .format(Date(probe.writtenAtMillis))
                )
            }
        }

        Button(
            onClick = { runDiagnostics(withWriteProbe = false) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRunning
        ) {
            Text("OTEVŘENÍ + ČTENÍ")
        }

        Button(
            onClick = { runDiagnostics(withWriteProbe = true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRunning
        ) {
            Text("ZÁPIS + OPĚTOVNÉ OTEVŘENÍ")
        }

        Button(
            onClick = { showReadScreen = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRunning
        ) {
            Text("ČÍST EVIDENCI")
        }

        // Like Back, closing is disabled while a run is in progress.
        TextButton(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRunning
        ) {
            Text("NÁVRAT")
        }
    }
}
