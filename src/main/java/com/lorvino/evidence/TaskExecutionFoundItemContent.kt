/*
 * Renders one lazy-list row per item, labelling it done or missing by whether it is in the view's
 * found set.
 */
package com.lorvino.evidence

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TaskExecutionFoundItemContent(private val items: List<RegistryKey>, private val view: com.lorvino.evidence.TaskExecutionView) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Found is rebuilt on every access, so each row recomputes the intersection.
        Text("${if (item in view.found) "HOTOVO" else "CHYBÍ"} | ${item.serialNumber} | ${item.gtin}")
    }
}
