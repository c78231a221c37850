/*
 * Gates the app content behind a one-time cleanup step. It asks a CleanupStore for a plan on the
 * IO dispatcher and shows the content straight away when there is nothing to clean. Otherwise it
 * lists the plan's sessions with checkboxes and runs the store's apply with the chosen ids, also
 * on IO. The proceed, plan, selected, busy, message and removed flags are remembered state that
 * drives every recomposition. The buttons stay hidden or disabled until the preview has finished.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RegistryCleanupGate(activity: ComponentActivity, modifier: Modifier, content: @Composable () -> Unit) {
    // Keyed on the activity, so recompositions reuse one store. The LaunchedEffect keyed on that
    // store runs the preview once per store.
    val store = remember(activity) { CleanupStore(activity) }
    val scope = rememberCoroutineScope()
    var proceed by remember { mutableStateOf(false) }
    var plan by remember { mutableStateOf<CleanupPlan?>(null) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Starts true so the apply button and the skip button stay unusable until the preview has
    // ended, whether it succeeded or failed.
    var busy by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    var removed by remember { mutableStateOf(false) }

    // Cancellation is rethrown so that leaving composition still cancels the effect. Any other
    // failure leaves plan null and proceed false, so only the error text and the skip button
    // appear.
    LaunchedEffect(store) {
        try {
            val result = withContext(Dispatchers.IO) { store.preview() }
            // A null plan means there is nothing to offer, so the gate opens without user input.
            plan = result; if (result == null) proceed = true
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { message = "Kontrola testovacích dat selhala. Data nemaž." }
        finally { busy = false }
    }
    // Once proceed is true, the gate UI is no longer composed and only the content is shown.
    if (proceed) { content(); return }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("JEDNORÁZOVÝ ÚKLID TESTŮ", style = MaterialTheme.typography.headlineSmall)
        val p = plan
        if (busy) Text("Probíhá kontrola / úklid…")
        message?.let { Text(it) }
        if (removed) Button(onClick = { proceed = true }) { Text("POKRAČOVAT DO APLIKACE") }
        else if (p != null) {
            Text("Odstranit referenční testovací dávku /01 až /10? Označ pouze inventury, které byly skutečně testovací. Ostatní záznamy zůstanou zachovány.")
            p.sessions.forEach { s -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Each toggle replaces the immutable set with a new one, so Compose sees the
                // change. The boxes are locked while a preview or apply is running.
                Checkbox(checked = s.id in selected, onCheckedChange = { c -> selected = if (c) selected + s.id else selected - s.id }, enabled = !busy)
                Column { Text(DateFormat.getDateTimeInstance().format(Date(s.started))); Text("${s.records.size} lůžek · ${if (s.status == "OPEN") "rozpracovaná" else "ukončená"} · ${s.id}", style = MaterialTheme.typography.bodySmall) }
            }}
            // An open session that is left unselected blocks the cleanup.
            if (p.otherOpen || p.sessions.any { it.status == "OPEN" && it.id !in selected }) Text("Otevřenou inventuru nelze ponechat bez registru. Označ ji pouze pokud je testovací, jinak pokračuj bez mazání.")
            // Example: two sessions, one OPEN with id "a" left unselected, gives false. Selecting
            // "a" gives true unless otherOpen is set, which no selection can clear.
            val canApply = !busy && !(p.otherOpen || p.sessions.any { it.status == "OPEN" && it.id !in selected })
            Button(enabled = canApply, onClick = {
                busy = true; message = null; val ids = selected.toSet()
                scope.launch {
                    try {
                        // n is whatever count apply returns, and it is shown in the success
                        // message.
                        val n = withContext(Dispatchers.IO) { store.apply(p, ids) }
                        message = "Úklid dokončen. Registr: 0. Odstraněné testovací E07: $n. Ostatní historie zachována."
                        // Set only on success. On failure, removed stays false, so the list
                        // returns once busy clears and the attempt can be repeated.
                        removed = true
                    } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { message = "Úklid nepotvrzen: ${e.message ?: "chyba databáze"}. Zkontroluj stav po restartu." }
                    finally { busy = false }
                }
            }) { Text("ARCHIVOVAT POSLEDNÍ VERZI A POTVRDIT ÚKLID") }
        }
        // Appears whenever nothing is running and nothing was removed, which includes after a
        // failed preview or a failed apply.
        if (!busy && !removed) OutlinedButton(onClick = { proceed = true }) { Text("POKRAČOVAT BEZ MAZÁNÍ") }
    }
}
