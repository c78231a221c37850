/*
 * The strip at the top of a history card and of the evidence detail: the event's code and short
 * label from EventVisuals, or a neutral text for an untyped record.
 */
package com.lorvino.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EventHistoryHeader(type: EvidenceEventType?) {
    Text(
        type?.let { "${it.code} · ${EventVisuals.of(it).shortLabel}" } ?: "BEZ TYPU UDÁLOSTI",
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelLarge,
    )
}
