/*
 * Holds fixed button labels for the inventory scanning screen as top-level RowScope composable
 * lambdas, which can be passed straight into a button's content slot.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because each label is stored in a top-level val, the same lambda instance is reused on every
 * recomposition rather than rebuilt.
 */
internal val inventoryScanButtonText: @Composable RowScope.() -> Unit = {
    Text("DALŠÍ SKEN")
}

internal val inventoryAllowCameraButtonText: @Composable RowScope.() -> Unit = {
    Text("POVOLIT FOTOAPARÁT")
}

internal val inventoryRepeatScanButtonText: @Composable RowScope.() -> Unit = {
    Text("OPAKOVAT SKEN")
}

internal val inventoryBackToMenuButtonText: @Composable RowScope.() -> Unit = {
    Text("ZPĚT DO MENU")
}
