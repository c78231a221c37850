/*
 * Renders fixed text as a composable that can only be called from within a RowScope, such as
 * button content.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RetryButtonLabel() {
        Text("OPAKOVAT")
}
