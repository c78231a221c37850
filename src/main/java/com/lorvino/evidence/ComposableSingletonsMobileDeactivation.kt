/*
 * Holds the retry button's label as a single RowScope composable lambda built once at top level.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val mobileRetryButtonText: @Composable RowScope.() -> Unit = {
    Text("OPAKOVAT")
}
