/*
 * Top-level vals hold composable lambdas that each draw one fixed uppercase Text inside a
 * RowScope, so they fit a button's row-shaped content slot and the same instance is reused on
 * every recomposition.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label content for the buttons on the user QR screen.
internal val retryScanButtonContent: @Composable RowScope.() -> Unit = { Text("OPAKOVAT SKEN") }

/**
 * The labels are hard-coded strings with no parameters, so changing any wording means editing
 * these lambdas.
 */
internal val backWithoutSavingButtonContent: @Composable RowScope.() -> Unit = { Text("ZPĚT BEZ ULOŽENÍ") }

internal val cancelPreviewButtonContent: @Composable RowScope.() -> Unit = { Text("ZRUŠIT NÁHLED") }

internal val refreshProfileButtonContent: @Composable RowScope.() -> Unit = { Text("OBNOVIT PROFIL") }

internal val allowCameraButtonContent: @Composable RowScope.() -> Unit = { Text("POVOLIT FOTOAPARÁT") }

internal val loadQrFromImageButtonContent: @Composable RowScope.() -> Unit = { Text("NAČÍST QR Z OBRÁZKU") }

internal val activateAndSyncButtonContent: @Composable RowScope.() -> Unit = { Text("AKTIVOVAT A SYNCHRONIZOVAT") }
