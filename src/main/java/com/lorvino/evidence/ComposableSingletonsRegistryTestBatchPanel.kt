/*
 * Supplies fixed Czech labels as shared content blocks held once in one object. One Text has no
 * receiver and fits any plain slot, and two RowScope blocks fit row-scoped content.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRegistryTestBatchPanel {
    internal val `lambda$1947040857`: @Composable () -> Unit = {
        Text("TESTOVACÍ DÁVKA – NE PRO OSTRÝ PROVOZ")
    }

    internal val `lambda$-1219155091`: @Composable RowScope.() -> Unit = {
        Text("TEST – REGISTR 10 LŮŽEK")
    }

    internal val `lambda$1235952047`: @Composable RowScope.() -> Unit = {
        Text("ZRUŠIT")
    }
}
