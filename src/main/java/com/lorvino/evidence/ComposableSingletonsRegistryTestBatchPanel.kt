/*
 * Supplies fixed Czech labels as shared content blocks held once in one object. One Text has no
 * receiver and fits any plain slot, and two RowScope blocks fit row-scoped content.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRegistryTestBatchPanel {
    internal val batchWarningText: @Composable () -> Unit = {
        Text("TESTOVACÍ DÁVKA – NE PRO OSTRÝ PROVOZ")
    }

    internal val batchLoadButtonText: @Composable RowScope.() -> Unit = {
        Text("TEST – REGISTR 10 LŮŽEK")
    }

    internal val batchCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("ZRUŠIT")
    }
}
