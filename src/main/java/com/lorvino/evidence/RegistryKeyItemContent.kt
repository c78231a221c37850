/*
 * Draws one lazy-list row for the RegistryKey at the given index, joining a fixed label, the
 * serial number and the GTIN with " | ", and colours the text with the theme's error colour.
 */
package com.lorvino.evidence

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class RegistryKeyItemContent(private val items: List<RegistryKey>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val key = this.items[index]
        Text(
            text = "MIMO REGISTR | " + key.serialNumber + " | " + key.gtin,
            color = MaterialTheme.colorScheme.error
        )
    }
}
