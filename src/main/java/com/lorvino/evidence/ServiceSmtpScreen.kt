/*
 * Shows a service screen gated by an administrator PIN; once the PIN is verified it lets the user
 * store an SMTP password and send a test report. The screen is driven by the string state `phase`,
 * which moves from "loading" to "setup" or "login" (or "error"), and then to "unlocked" after a
 * successful PIN step. All store reads and writes, and the test send, run on `Dispatchers.IO`
 * inside coroutines from `scope`. While one of them runs, `busy` disables the inputs and the back
 * actions, and `finally` or the final assignment clears it again.
 */
package com.lorvino.evidence

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Servisní obrazovka: správcovský PIN, po odemčení nastavení SMTP hesla a kontrolní odeslání.
@Composable
internal fun ServiceSmtpScreen(modifier: Modifier, onClose: () -> Unit) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Both stores are built from the application context, so they hold no reference to the
    // activity; `remember(appContext)` keeps one instance of each across recompositions.
    val store = remember(appContext) { ServicePinStore(appContext) }
    val passwordStore = remember(appContext) { SmtpPasswordStore(appContext) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    // Expected values are "loading", "setup", "login", "unlocked" and "error". In "error" the
    // `when` below has no branch, so only the message and the back button are shown.
    var phase by remember { mutableStateOf("loading") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Refreshed from the store only when `phase` becomes "unlocked", and set to true after a
    // successful save; it gates the test-send button.
    var passwordConfigured by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // Rozhodnutí setup/login čte úložiště → mimo main thread.
    // Výjimka zrušení se musí propagovat, proto se CancellationException nespolkne.
    LaunchedEffect(store) {
        try {
            val configured = withContext(Dispatchers.IO) { store.configured() }
            phase = if (configured) "login" else "setup"
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            phase = "error"
            message = "Servisní PIN není dostupný. Kontaktuj správce."
        }
    }

    // Reruns on every `phase` change but only acts on "unlocked". A read failure leaves the flag
    // false, so the user is asked to set a new password.
    LaunchedEffect(phase) {
        if (phase == "unlocked") {
            try {
                passwordConfigured = withContext(Dispatchers.IO) { passwordStore.load() != null }
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                passwordConfigured = false
                message = "Heslo není dostupné. Nastav nové."
            }
        }
    }

    // Při ON_STOP (HOME, přepnutí úlohy) se obrazovka okamžitě zavře.
    val lifecycleOwner = context as? LifecycleOwner
    // Keyed on the owner, so the observer is re-registered if the owner changes and is always
    // removed on dispose. If the context is not a `LifecycleOwner`, nothing is observed and the
    // screen does not close on stop.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) onClose()
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }

    // Zpět zavře Service zónu, pokud neběží operace.
    BackHandler { if (!busy) onClose() }

    Column(
        modifier = modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The secret fields are cleared on submit and by the back button, but this observer and
        // `BackHandler` call `onClose` directly without clearing them.
        Text("SERVICE MODE", style = MaterialTheme.typography.headlineSmall)

        // Only one branch renders at a time; switching `phase` swaps the whole section.
        when (phase) {
            "loading" -> CircularProgressIndicator()
            "unlocked" -> {
                // SMTP sekce jen po ověřeném PINu.
                Text("SMTP server: smtp.websupport.cz:465 – SSL/TLS")
                Text("Odesílatel: sender@mail.example")
                // The status text reflects `passwordConfigured`, not the text field, which is
                // emptied after each save.
                Text(if (passwordConfigured) "SMTP heslo uloženo." else "SMTP heslo není nastaveno.")
                // Input is cut to 1024 characters, so pasting 2000 characters keeps the first
                // 1024.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(1024) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("SMTP heslo") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                // The button is enabled only for a non-empty password with no NUL, CR or LF. The
                // value is copied to `value` and the field is emptied before the coroutine starts,
                // so the plain text does not stay in Compose state. An `IllegalArgumentException`
                // from the store is shown with its own message. `CancellationException` is
                // rethrown so leaving the screen cancels the save cleanly.
                Button(
                    onClick = {
                        keyboard?.hide(); busy = true
                        val value = password; password = ""; message = ""
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { passwordStore.save(value) }
                                passwordConfigured = true; message = "SMTP heslo uloženo."
                            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                                throw cancelled
                            } catch (error: IllegalArgumentException) {
                                message = error.message ?: "Neplatné heslo."
                            } catch (e: Exception) {
                                message = "SMTP heslo se nepodařilo uložit. Zkus to znovu."
                            } finally { busy = false }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && password.isNotEmpty() &&
                        password.none { it == '\u0000' || it == '\r' || it == '\n' },
                ) { Text("ULOŽIT SMTP HESLO") }

                // The test is only offered once a password is stored and the field is empty, so an
                // unsaved entry is never mistaken for the stored one.
                Text("Test odešle kontrolní ZIP bez evidenčních dat na sender@mail.example.")
                Button(
                    onClick = {
                        keyboard?.hide(); busy = true; message = "Odesílám kontrolní zprávu…"
                        scope.launch {
                            // A missing stored password is passed on as an empty string. Any
                            // thrown error turns the result into a failure, which maps to the
                            // generic message in the `else` branch.
                            val result = runCatching {
                                withContext(Dispatchers.IO) {
                                    sendSmtpTestReport(appContext, passwordStore.load() ?: "")
                                }
                            }
                            // A `Sent` result reports its first recipient. A `Failed` result
                            // prefers the transport error message from its metrics and falls back
                            // to the exception's simple class name. Any other result means the
                            // report could not be prepared.
                            message = when {
                                result.isSuccess -> {
                                    val mailResult = result.getOrNull()
                                    if (mailResult is MailSendResult.Sent) {
                                        "Kontrolní zpráva odeslána na ${mailResult.recipients.first()}"
                                    } else if (mailResult is MailSendResult.Failed) {
                                        "Kontrolní e-mail se nepodařilo odeslat: ${mailResult.metrics.mailTransportError()?.message ?: mailResult.error.javaClass.simpleName}"
                                    } else {
                                        "Kontrolní e-mail se nepodařilo připravit."
                                    }
                                }
                                else -> "Kontrolní e-mail se nepodařilo odeslat. Údaje nebyly smazány."
                            }
                            // `busy` is cleared only after `message` is set, so the spinner and
                            // the outcome text change in the same pass.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && passwordConfigured && password.isEmpty(),
                ) { Text("ODESLAT KONTROLNÍ ZPRÁVU") }
            }

            "login", "setup" -> {
                // `isSetup` is captured at composition. A click handler built during "setup" keeps
                // calling `create` even if `phase` has changed by the time the coroutine runs.
                val isSetup = phase == "setup"
                Text(if (isSetup) "První konfigurace správcem. Nastav servisní PIN (6–12 číslic)." else "Zadej servisní PIN.")
                // Non-digits are dropped and the result is cut to 12 characters; pasting "12-34
                // 56" yields "123456".
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { c -> c in '0'..'9' }.take(12) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Servisní PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                if (isSetup) {
                    // The confirmation field is shown only in setup; during login `confirm` is
                    // ignored by `canSubmit`.
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it.filter { c -> c in '0'..'9' }.take(12) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Potvrzení PINu") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                }
                // Submitting needs a PIN accepted by `ServicePin.valid`, plus a matching
                // confirmation during setup.
                val canSubmit = !busy && ServicePin.valid(pin) && (!isSetup || pin == confirm)
                // The PIN is copied to `entered` and both fields are cleared before the store is
                // called. A failed attempt therefore always requires retyping.
                Button(
                    onClick = {
                        keyboard?.hide(); busy = true; message = ""
                        val entered = pin; pin = ""; confirm = ""
                        scope.launch {
                            try {
                                val result = withContext(Dispatchers.IO) {
                                    // Setup reports OK once `store.create` completes without
                                    // throwing. Login uses the result of `verify`; WRONG and
                                    // LOCKED show a message without changing `phase`.
                                    if (isSetup) { store.create(entered); ServicePinStore.Result.OK } else store.verify(entered)
                                }
                                when (result) {
                                    ServicePinStore.Result.OK -> phase = "unlocked"
                                    ServicePinStore.Result.WRONG -> message = "Nesprávný PIN."
                                    ServicePinStore.Result.LOCKED -> message = "Příliš mnoho pokusů. Zkus znovu za 60 sekund."
                                }
                            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                                throw cancelled
                            } catch (error: IllegalArgumentException) {
                                // An `IllegalArgumentException` from the store carries a
                                // user-facing message, which is shown as is; other errors get a
                                // generic text.
                                message = error.message ?: "Neplatný PIN."
                            } catch (e: Exception) {
                                message = "Servisní PIN se nepodařilo načíst. Kontaktuj správce."
                            } finally { busy = false }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                ) { Text(if (isSetup) "NASTAVIT PIN" else "ODEMKNOUT") }
            }
        }

        // Drawn below whichever section is active, in addition to the "loading" indicator.
        if (busy) CircularProgressIndicator()
        // A single line shared by all phases; each new action overwrites or clears it.
        if (message.isNotEmpty()) Text(message)

        // Clears every secret field before closing. It is disabled while `busy`, just as
        // `BackHandler` ignores back presses during an operation.
        OutlinedButton(
            onClick = { keyboard?.hide(); pin = ""; confirm = ""; password = ""; onClose() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("ZPĚT NA HLAVNÍ OBRAZOVKU") }
    }
}
