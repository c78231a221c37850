/*
 * Holds fixed Compose content blocks that each show one Czech text label. They are stored as
 * fields of one object, so every use shares the same lambda instance. Most take a RowScope
 * receiver, so they fit row-scoped slots such as button content.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOperatorScreen {
    internal val operatorQrActivateButtonText: @Composable RowScope.() -> Unit = {
        Text("AKTIVOVAT PŘES QR")
    }

    internal val operatorRetryButtonText: @Composable RowScope.() -> Unit = {
        Text("ZKUSIT ZNOVU")
    }

    /**
     * This is the only block here without a receiver, so it can fill any plain composable slot. It
     * sets the bodyMedium style, while the others keep the default text style.
     */
    internal val operatorNoPhotoText: @Composable () -> Unit = {
        Text("Bez fotografie", style = MaterialTheme.typography.bodyMedium)
    }

    internal val operatorManagePhotoButtonText: @Composable RowScope.() -> Unit = {
        Text("SPRAVOVAT FOTOGRAFII")
    }

    internal val operatorLoadQrButtonText: @Composable RowScope.() -> Unit = {
        Text("NAČÍST NASTAVENÍ Z QR")
    }

    internal val operatorSaveButtonText: @Composable RowScope.() -> Unit = {
        Text("ULOŽIT PRACOVNÍKA")
    }

    internal val operatorCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("ZRUŠIT")
    }
}
