/*
 * The header of a scan screen: the event's icon, code and short label from EventVisuals, a button
 * back to the menu, and a test banner when the screen stores nothing.
 */
package com.lorvino.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Draws the scan screen header as a column. The first row holds a stroked line icon built from the
 * event's path data, the code and short label across the free width, and a MENU button that calls
 * onHome. Under it an optional full-width banner appears in the error colours.
 */
@Composable
fun EventScanHeader(event: EvidenceEventType, onHome: () -> Unit, showTestBanner: Boolean = false) {
    val visual = EventVisuals.of(event)
    // The paths are drawn as 2-unit strokes in a 24×24 box, as line icons.
    val icon = remember(event) {
        // Remembered per event, so the path string is parsed into a vector only when the event
        // changes. fill is null, so only the outline is drawn.
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(addPathNodes(visual.path), fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2f)
            .build()
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No content description, since the text beside it names the event.
            Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp))
            // weight(1f) gives the label the leftover width and pushes MENU to the end of the row.
            Text("${event.code} ${visual.shortLabel}", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onHome) { Text("‹ MENU") }
        }
        // The banner is off by default; callers pass true for screens that store nothing.
        if (showTestBanner) {
            Text(
                "TESTOVACÍ REŽIM",
                color = MaterialTheme.colorScheme.onError,
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.error).padding(8.dp),
            )
        }
    }
}
