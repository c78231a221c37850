/*
 * Fixed Czech captions for the export screen, each a composable lambda; the RowScope ones match
 * button content slots.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no receiver, so it fits slots typed as a plain composable, such as a text field label.
 */
internal val recipientAddressLabel: @Composable () -> Unit = { Text("Adresa příjemce") }

internal val saveAddressLabel: @Composable RowScope.() -> Unit = { Text("ULOŽIT ADRESU") }

internal val sendExportLabel: @Composable RowScope.() -> Unit = { Text("ODESLAT EXPORT") }

internal val saveOfflineExportLabel: @Composable RowScope.() -> Unit = { Text("ULOŽIT EXPORT OFFLINE") }

internal val backToMenuLabel: @Composable RowScope.() -> Unit = { Text("ZPĚT DO MENU") }
