/*
 * Supplies three fixed Czech labels as shared RowScope content blocks, each a single Text with
 * default styling. Because one object holds them, every use gets the same lambdas.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRegistryCleanupGate {
    internal val cleanupMenuButtonText: @Composable RowScope.() -> Unit = {
        Text("DO MENU")
    }

    internal val cleanupDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text("ODSTRANIT TESTOVACÍ DATA")
    }

    internal val cleanupSkipButtonText: @Composable RowScope.() -> Unit = {
        Text("POKRAČOVAT BEZ MAZÁNÍ")
    }
}
