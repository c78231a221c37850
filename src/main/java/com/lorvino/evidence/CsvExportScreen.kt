/*
 * Renders a Compose screen where an operator keeps one recipient e-mail address and exports
 * evidence data, either by mail or as a zip file saved through the system document picker. Three
 * stores are created once per activity. Two launched effects load the saved address and check
 * whether an SMTP password exists, and the action buttons stay disabled until the address load
 * ends. One `busy` flag guards every action: it is set before a coroutine or picker launch and
 * cleared when that action finishes, fails or is dismissed. `status` holds the latest message
 * shown under the buttons.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CsvExportScreen(activity: ComponentActivity, modifier: Modifier, operator: OperatorProfile, onHome: () -> Unit) {
    val recipientStore = remember(activity) { ExportRecipientStore(activity) }
    val csvStore = remember(activity) { CsvExportStore(activity) }
    val passwordStore = remember(activity) { SmtpPasswordStore(activity) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    var smtpReady by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var recipient by remember { mutableStateOf("") }
    var savedRecipient by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // A load failure still sets `loaded`, so the screen unlocks with an empty recipient. An empty
    // recipient forces the address field open.
    LaunchedEffect(recipientStore) {
        try {
            val saved = withContext(Dispatchers.IO) { recipientStore.load() }
            recipient = saved
            savedRecipient = saved
            loaded = true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the coroutine instead of
            // being reported as a failed load.
            throw error
        } catch (_: Exception) {
            status = "Adresu se nepodařilo načíst. Zadej ji znovu."
            loaded = true
        }
    }
    LaunchedEffect(passwordStore) {
        // Any error counts as no password. The send button then stays disabled and the warning
        // text is shown.
        smtpReady = try { withContext(Dispatchers.IO) { passwordStore.load() != null } } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
    }
    // The callback runs after the picker closes. `busy` was already set when the picker was
    // launched. A null destination means the user dismissed the picker, so `busy` is cleared here.
    // Otherwise `busy` stays set until the zip write ends.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { destination ->
        if (destination == null) {
            busy = false
            status = "Export zrušen."
        } else {
            busy = true
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { csvStore.save(destination) }
                    status = "Export uložen."
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    status = "Soubor se nepodařilo uložit."
                }
                busy = false
            }
        }
    }
    // Back is always intercepted; it only leaves the screen when no export is running.
    BackHandler {
        if (!busy) onHome()
    }
    // Builds the name from the operator ID and the current time down to milliseconds. `Locale.US`
    // keeps the digits ASCII. The name is recomputed on every call, so each send or save gets its
    // own name.
    fun filename(): String = "HI_AI_EVIDENCE_${operator.fields.operatorId}_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.zip"

    Column(modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("EXPORT DAT", style = MaterialTheme.typography.headlineSmall)
        if (savedRecipient.isNotEmpty()) {
            Text("Příjemce: $savedRecipient")
        }
        if (!smtpReady) {
            Text("Odesílání zatím není připraveno. Kontaktuj správce.")
        }
        // Both opening and closing reset the field to the saved address, which throws away any
        // unsaved typing.
        OutlinedButton(
            onClick = {
                editing = !editing
                recipient = savedRecipient
            },
            enabled = loaded && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (editing) "ZAVŘÍT" else "ZMĚNIT ADRESU")
        }
        // The field is forced open while no address is saved, so first-time setup does not need
        // the toggle.
        if (editing || savedRecipient.isEmpty()) {
            Text("E-mail příjemce")
            // Blank input is not marked as an error. Validity is checked on the trimmed text, the
            // same text the save button checks.
            OutlinedTextField(
                value = recipient,
                onValueChange = { recipient = it },
                singleLine = true,
                isError = recipient.isNotBlank() && !ExportRecipient.valid(recipient.trim()),
                enabled = loaded && !busy,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                label = { Text("E-mail") },
            )
            // The save button is enabled only when the trimmed input is valid and differs from the
            // saved address. This stops no-op saves.
            Button(
                onClick = {
                    keyboardController?.hide()
                    busy = true
                    val typed = recipient
                    scope.launch {
                        try {
                            // The text captured at click time is saved trimmed, so edits made
                            // while saving do not change what is stored.
                            withContext(Dispatchers.IO) { recipientStore.save(typed.trim()) }
                            // The address is read back from the store, so the label and field show
                            // what the store actually kept rather than what was typed.
                            savedRecipient = withContext(Dispatchers.IO) { recipientStore.load() }
                            recipient = savedRecipient
                            editing = false
                            status = "Adresa uložena"
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            status = "Adresu se nepodařilo uložit."
                        }
                        busy = false
                    }
                },
                enabled = loaded && !busy && ExportRecipient.valid(recipient.trim()) && recipient.trim() != savedRecipient,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("ULOŽIT ADRESU") }
        }
        // Sending needs a finished load, a stored SMTP password and a valid saved address. The
        // field must also equal the saved address, so unsaved edits block sending until they are
        // saved or discarded. The recipient and the file name are captured before the coroutine
        // starts.
        Button(
            onClick = {
                keyboardController?.hide()
                busy = true
                status = "Odesílám export…"
                val recipient = savedRecipient
                val name = filename()
                scope.launch {
                    try {
                        // The store builds the zip and the sender mails it, with the SMTP password
                        // from `passwordStore`, off the main thread.
                        withContext(Dispatchers.IO) { MailExportSender(passwordStore).send(recipient, name, csvStore) }
                        status = "Export byl odeslán."
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: ExportSendFailure) {
                        // Known send failures map to specific messages. Any other
                        // `ExportSendFailure` falls back to the generic text.
                        status = when (error) {
                            ExportSendFailure.InvalidRecipient -> "Neplatná adresa příjemce."
                            ExportSendFailure.MissingSmtpPassword -> "Odesílání zatím není připraveno. Kontaktuj správce."
                            ExportSendFailure.RejectedByMailServer -> "Mail server odeslání nepřijal."
                            ExportSendFailure.TimedOut -> "Nepodařilo se připojit. Zkus to znovu."
                            else -> "Export nelze odeslat."
                        }
                    } catch (_: Exception) {
                        // Any other exception gets the same generic message, and `busy` is still
                        // cleared below.
                        status = "Export nelze odeslat."
                    }
                    busy = false
                }
            },
            enabled = !busy && loaded && smtpReady && ExportRecipient.valid(savedRecipient) && recipient.trim() == savedRecipient,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("ODESLAT EXPORT") }
        Text("Bez internetu můžeš export uložit do telefonu.")
        // `busy` is set before the picker opens because the result arrives later, in the launcher
        // callback. If `launch` throws, for example when no activity can handle the request, the
        // flag is reset at once.
        Button(
            onClick = { busy = true; status = ""; try { launcher.launch(filename()) } catch (_: Exception) { busy = false; status = "Výběr cílového souboru není dostupný." } },
            enabled = !busy && loaded,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("ULOŽIT SOUBOR DO TELEFONU") }
        // The progress indicator appears for both sending and file saving, since both share
        // `busy`.
        if (busy) CircularProgressIndicator()
        if (status.isNotEmpty()) Text(status)
        // The button is disabled while busy, matching the back handler, so the screen cannot be
        // left mid-export.
        OutlinedButton(onClick = onHome, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("ZPĚT") }
    }
}
