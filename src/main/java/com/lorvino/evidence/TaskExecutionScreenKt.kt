/*
 * Renders one scanned item's plan status and, until its evidence is saved, the inputs for
 * recording it. SerialItem classifies the scanned key against view.expected. EvidenceDetails reads
 * and writes MutableState holders owned by the caller, so the chosen outcome, the description and
 * the GPS state persist outside these composables. While saving is true, every input is disabled.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.SerialItem(
    key: RegistryKey?,
    isRecorded: Boolean,
    view: TaskExecutionView,
    highlightScannedExpected: Boolean,
) {
    // Order matters: a null key is handled before the `in` checks, and a recorded key shows the
    // recorded status even when it is also in the plan.
    val status = when {
        key == null -> "NEPLATNÝ GS1 KÓD"
        isRecorded -> "JIŽ EVIDOVÁNO"
        key in view.expected -> "LŮŽKO V PLÁNU"
        else -> "LŮŽKO MIMO PLÁN"
    }
    // Only a valid planned key with highlighting enabled gets the fixed color; every other status,
    // including already recorded, uses the theme error color.
    Text(
        status,
        color = if (highlightScannedExpected && !isRecorded && key != null && key in view.expected) Color(0xFF16803C) else MaterialTheme.colorScheme.error,
    )
    if (key != null) {
        Text("SN: ${key.serialNumber}")
        Text("GTIN: ${key.gtin}")
    }
}

@Composable
internal fun LazyItemScope.EvidenceDetails(
    isRecorded: Boolean,
    view: TaskExecutionView,
    description: MutableState<String>,
    outcome: MutableState<String?>,
    saving: MutableState<Boolean>,
    locating: MutableState<Boolean>,
    location: MutableState<EvidenceLocation?>,
) {
    if (!isRecorded) {
        Text(
            "QR NAČTEN – ÚKON DOSUD NEULOŽEN",
            color = MaterialTheme.colorScheme.error,
        )
        Text("SKUTEČNÝ VÝSLEDEK", style = MaterialTheme.typography.titleMedium)
        // BTK plans offer PASS/FAIL and any other kind offers REPAIRED/UNRESOLVED; the first
        // element of each pair is stored in outcome, the second is shown.
        val choices = if (view.plan.kind == TaskKind.BTK) {
            listOf("PASS" to "VYHOVĚLO", "FAIL" to "NEVYHOVĚLO")
        } else {
            listOf("REPAIRED" to "OPRAVENO", "UNRESOLVED" to "ZÁVADA TRVÁ")
        }
        choices.forEach { (value, label) ->
            Row {
                RadioButton(
                    selected = outcome.value == value,
                    onClick = { outcome.value = value },
                    enabled = !saving.value,
                )
                // The label button sets the same value as the radio button, so tapping the text
                // also selects it.
                TextButton(onClick = { outcome.value = value }, enabled = !saving.value) {
                    ButtonLabel(label)
                }
            }
        }
    }
    // The description field appears for recorded and unrecorded items alike.
    OutlinedTextField(
        value = description.value,
        onValueChange = { description.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving.value,
        label = { NoteFieldLabel(isRecorded) },
    )
    if (!isRecorded) {
        Text(
            when {
                // locating is checked first, so a lookup in progress is reported even when an
                // earlier location was acquired.
                locating.value -> "Získávám GPS…"
                location.value is EvidenceLocation.Acquired -> "GPS získána"
                else -> "Bez GPS"
            },
        )
        // These hints name what is still missing: no outcome chosen, or a description that is
        // empty or only whitespace.
        if (outcome.value == null) Text("Vyber skutečný výsledek.")
        if (description.value.isBlank()) Text("Doplň popis práce.")
    }
}
