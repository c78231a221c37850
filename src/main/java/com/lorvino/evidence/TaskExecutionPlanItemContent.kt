/*
 * Renders a lazy-list row for an item outside the plan, showing a fixed label, serial number and
 * GTIN.
 */
package com.lorvino.evidence

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TaskExecutionPlanItemContent(private val items: List<RegistryKey>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        Text("MIMO PLÁN | ${item.serialNumber} | ${item.gtin}")
    }
}
