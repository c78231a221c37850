/*
 * Holds fixed Compose lambdas that show the Czech labels for the photo buttons and a
 * delete-confirmation dialog. Being vals of an object, each lambda is built once and callers reuse
 * the same instance.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
     * directly as button content.
     */
    val confirmButtonText: @Composable (RowScope.() -> Unit) = { Text("POTVRDIT FOTOGRAFII") }
    val showPreviewText: @Composable (RowScope.() -> Unit) = { Text("ZRUŠIT NÁHLED") }
    val deletePhotosText: @Composable (RowScope.() -> Unit) = { Text("ODSTRANIT FOTOGRAFII") }
    val resetStatusText: @Composable (RowScope.() -> Unit) = { Text("OBNOVIT STAV") }
    /**
     * These have no RowScope receiver, so they fit plain slots such as a dialog's title and text.
     */
    val deleteDialogTitle: @Composable (() -> Unit) = { Text(text = "Odstranit fotografii?") }
    val deleteDialogText: @Composable (() -> Unit) = { Text(text = "Fotografie bude odstraněna z telefonu. Změna bude zaznamenána novou revizí.") }
    val deleteText: @Composable (RowScope.() -> Unit) = { Text("ODSTRANIT") }
    val cancelText: @Composable (RowScope.() -> Unit) = { Text("ZRUŠIT") }
}
