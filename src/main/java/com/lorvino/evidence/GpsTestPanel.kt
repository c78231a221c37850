/*
 * Shows a button that starts a one-shot location acquisition, plus a dialog that reports its
 * progress and outcome. The button clears the old result, opens the dialog and starts the
 * GpsAcquisition. Its callback writes the result into Compose state, so the dialog recomposes from
 * the waiting text to the fix details or a failure message. The acquisition is cancelled when the
 * activity reaches ON_STOP, when this panel leaves composition, and when the dialog is dismissed
 * or closed.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun GpsTestPanel(activity: ComponentActivity) {
    // Keyed on activity, so recomposition reuses the same acquisition and a new one is created
    // only for a different activity.
    val acquisition = remember(activity) { GpsAcquisition(activity) }
    var showDialog by remember { mutableStateOf(false) }
    // Null means no result has arrived yet, and the dialog shows its waiting text while it stays
    // null.
    var result by remember { mutableStateOf<GpsResult?>(null) }

    // When either key changes, the old effect's onDispose runs first, so the previous observer is
    // removed and its acquisition cancelled.
    DisposableEffect(activity, acquisition) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Uses cancel's default argument, unlike the other cancel calls, which pass
                // notify = false explicitly.
                acquisition.cancel()
            }
        }
        activity.lifecycle.addObserver(observer)

        onDispose {
            activity.lifecycle.removeObserver(observer)
            // Stops any running acquisition when the panel leaves composition or its keys change.
            acquisition.cancel(notify = false)
        }
    }

    // The result is reset to null before start, so a new measurement shows the waiting text rather
    // than the previous fix.
    Button(
        onClick = {
            result = null
            showDialog = true
            acquisition.start { returnedResult ->
                result = returnedResult
            }
        },
    ) {
        Icon(Icons.Filled.LocationOn, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Změřit GPS")
    }

    if (showDialog) {
        // Copying to a local val lets the when below smart-cast it, which a delegated var does not
        // allow.
        val currentResult = result
        AlertDialog(
            onDismissRequest = {
                acquisition.cancel(notify = false)
                showDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        acquisition.cancel(notify = false)
                        showDialog = false
                    },
                ) {
                    // Only the label depends on whether a result arrived, and both labels lead to
                    // the same cancel and close.
                    Text(if (currentResult == null) "ZRUŠIT" else "ZAVŘÍT")
                }
            },
            title = {
                Text("GPS MĚŘENÍ")
            },
            text = {
                when (currentResult) {
                    null -> {
                        Text("Získávám novou polohu…\nLimit 45 s. Nejlépe venku s výhledem na oblohu.")
                    }
                    is GpsResult.Success -> {
                        val fix = currentResult.fix
                        // Locale.US together with the Z pattern gives a numeric offset such as
                        // +0100, independent of the device locale.
                        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.US).format(Date(fix.timestampMillis))
                        SelectionContainer {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("POLOHA ZÍSKÁNA", style = MaterialTheme.typography.titleMedium)
                                // Locale.US forces a dot decimal separator, and seven decimals
                                // turn 50.0875 into "50.0875000".
                                Text("LAT: ${"%.7f".format(Locale.US, fix.latitude)}")
                                Text("LON: ${"%.7f".format(Locale.US, fix.longitude)}")
                                Text("Přesnost: ${"%.1f".format(Locale.US, fix.accuracyMeters)} m")
                                Text("Čas polohy: $time")
                                Text("Zdroj: ${fix.provider}")
                                Text(if (fix.precisePermission) "Oprávnění: přesná poloha" else "Oprávnění: přibližná poloha")
                            }
                        }
                    }
                    is GpsResult.Unavailable -> {
                        // This when is an expression over every Reason value, so adding a new
                        // Reason needs a message here before the code compiles.
                        val message = when (currentResult.reason) {
                            GpsResult.Reason.NO_PERMISSION -> "Oprávnění k poloze nebylo uděleno."
                            GpsResult.Reason.PROVIDER_DISABLED -> "Poskytovatel polohy není dostupný nebo je vypnutý."
                            GpsResult.Reason.TIMEOUT -> "Do 45 s nebyla získána platná nová poloha."
                            GpsResult.Reason.CANCELLED -> "Měření bylo přerušeno."
                            GpsResult.Reason.ERROR -> "Systémovou lokalizaci nelze spustit."
                        }
                        Text("POLOHA NEDOSTUPNÁ\n$message", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
        )
    }
}
