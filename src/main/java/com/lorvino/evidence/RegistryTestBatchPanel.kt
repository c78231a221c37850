/*
 * Debug-only Compose panel whose full-width button opens a dialog that, once confirmed, loads a
 * fixed test batch into the local registry on the IO dispatcher, re-reads the registry to verify
 * the result, and shows the outcome in the dialog. Three remembered states drive it: visible shows
 * the dialog, busy disables the buttons and blocks dismissal during the load, and a non-null
 * message replaces the prompt and turns the confirm button into a close button.
 */
package com.lorvino.evidence

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RegistryTestBatchPanel() {
    val context = LocalContext.current.applicationContext
    // Only shown in debuggable builds.
    if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
    val scope = rememberCoroutineScope()
    var visible by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Clearing message on open makes each dialog start at the prompt instead of the previous
    // result.
    OutlinedButton(
        onClick = { message = null; visible = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy
    ) {
        Text("ZOBRAZIT TEST REGISTRU")
    }
    // Returning here keeps the dialog out of composition while it is hidden.
    if (!visible) return
    AlertDialog(
        onDismissRequest = { if (!busy) visible = false },
        confirmButton = {
            TextButton(
                onClick = {
                    if (message != null) { visible = false; return@TextButton }
                    busy = true
                    scope.launch {
                        // On success message gets the string returned by withContext; any failed
                        // check throws into the catch below instead.
                        try {
                            message = withContext(Dispatchers.IO) {
                                // Repeats the debuggable test inside the background work, so the
                                // load cannot run unless the flag is set.
                                check(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                                val readStore = RegistryReadStore(context)
                                val importStore = RegistryImportStore(context)
                                // Gets the read function, the import wrapper, a fresh random UUID
                                // string and the current time in milliseconds; its receipt
                                // supplies the inserted, updated and skipped counts and the
                                // metadata compared below.
                                val receipt = RegistryTestBatch.load(
                                    readStore::readAll,
                                    RegistryImport(importStore::importApproved),
                                    UUID.randomUUID().toString(),
                                    System.currentTimeMillis(),
                                )
                                val proof = readStore.readAll()
                                // Passes only when the re-read result is Ready with exactly 10
                                // entries equal to RegistryTestBatch.assets and with metadata
                                // matching the receipt.
                                check(proof is RegistryReadResult.Ready && proof.count == 10L &&
                                    proof.value == RegistryTestBatch.assets &&
                                    proof.metadata == receipt.metadata) {
                                    "Kontrola registru po importu selhala; zkontroluj databázi."
                                }
                                // The batch's foreignKey must not resolve after the import.
                                check(readStore.lookup(RegistryTestBatch.foreignKey) is RegistryLookupResult.NotFound)
                                "TEST REGISTR: 10/10 ověřeno. Nové: ${receipt.inserted}; změněné: ${receipt.updated}; stejné: ${receipt.skipped}. Kontrolní /11 nenalezen."
                            }
                        } catch (cancelled: CancellationException) {
                            // Rethrowing lets cancellation end the coroutine instead of being
                            // shown as a test failure; finally still clears busy.
                            throw cancelled
                        } catch (e: Exception) {
                            // An exception without a message falls back to the generic registry
                            // error text.
                            message = "TEST NEPOTVRZEN: ${e.message ?: "Chyba registru."}"
                        } finally { busy = false }
                    }
                },
                enabled = !busy,
            ) { Text(if (busy) "PROBÍHÁ" else if (message != null) "HOTOVO" else "POTVRDIT TEST") }
        },
        dismissButton = {
            if (!busy && message == null) {
                // Cancel appears only before a run, so once a result is shown the confirm button
                // is the only way to close.
                TextButton(onClick = { visible = false }) { Text("ZRUŠIT") }
            }
        },
        title = { Text("TESTOVACÍ REGISTR") },
        text = { Text(message ?: "Načíst 10 testovacích identifikátorů /01 až /10 do lokálního registru? Použij pouze na testovacím telefonu. /11 zůstane mimo registr. Historie událostí se nemění.") },
    )
}
