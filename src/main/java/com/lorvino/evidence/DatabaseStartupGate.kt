/*
 * Renders fixed text as a composable that can only be called from within a RowScope, such as
 * button content.
 */
/*
 * Keeps the UI on a loading screen until the database has been inspected off the main thread and
 * its schema version checked, showing an error screen with a retry button on failure. Once ready,
 * it passes control to RegistryCleanupGate, whose content starts AndroidSync on each activity
 * start and then shows OperatorGate.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun RowScope.RetryButtonLabel() {
        Text("OPAKOVAT")
}

@Composable fun DatabaseStartupGate(activity: ComponentActivity, modifier: Modifier = Modifier) { val ready = remember(activity) { mutableStateOf(false) }; val failure = remember { mutableStateOf<String?>(null) }; val retryCount = remember { mutableStateOf(0) }
    // The effect restarts whenever retryCount changes, so the retry button works by incrementing
    // that counter.
    LaunchedEffect(activity, retryCount.value) {
        // Clearing the old failure first brings back the progress text during each new attempt.
        failure.value = null
        try {
            // Disk work runs on Dispatchers.IO. A failed check throws IllegalStateException, which
            // the generic catch turns into the error screen. CancellationException is rethrown so
            // that leaving composition cancels the attempt without showing an error.
            val schemaVersion = withContext(Dispatchers.IO) { DatabaseEngine(activity).inspect().schemaVersion }
            // The app only runs against schema version 6.
            check(schemaVersion == DatabaseSchema.VERSION) { "Nesprávná verze schématu." }
            // Nothing here sets ready back to false, so a successful check ends the loading phase.
            ready.value = true
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { failure.value = cause.message ?: "Neznámá chyba databáze." }
    }
    // An observer added to an already started lifecycle also receives the ON_START catch-up event,
    // so sync starts at once and again on every return to the foreground. onDispose unregisters
    // the observer.
    if (ready.value) RegistryCleanupGate(activity, modifier) { DisposableEffect(activity) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) { AndroidSync.start(activity) } }; activity.lifecycle.addObserver(observer); onDispose { activity.lifecycle.removeObserver(observer) } }; OperatorGate(activity, modifier) }
    else Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text("HI-AI EVIDENCE"); if (failure.value == null) Text("Kontrola / aktualizace databáze…") else { Text("Evidenci nelze otevřít. Zkus to znovu."); Button(onClick = { failure.value = null; retryCount.value += 1 }) { RetryButtonLabel() } } }
}
