/*
 * Holds fixed Czech captions as composable lambdas, so screens can pass one shared instance into a
 * content slot instead of building a new lambda at each call site. Those with a RowScope receiver
 * match button content slots, and those with a LazyItemScope receiver match lazy list item blocks.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text("‹ ZPĚT") }

internal val syncLabel: @Composable RowScope.() -> Unit = { Text("SYNC") }

internal val allowCameraLabel: @Composable RowScope.() -> Unit = { Text("POVOLIT FOTOAPARÁT") }

internal val repeatScanLabel: @Composable RowScope.() -> Unit = { Text("OPAKOVAT SKEN") }

internal val retryLabel: @Composable RowScope.() -> Unit = { Text("OPAKOVAT") }

/**
 * Shown as a list item when the master bed state is absent, stating that local events do not
 * replace the WIN evaluation.
 */
internal val masterBedUnavailableText: @Composable LazyItemScope.() -> Unit = { Text("MASTER stav lůžka není dostupný. Lokální události nenahrazují vyhodnocení WIN.") }

internal val noHistoryEventsText: @Composable LazyItemScope.() -> Unit = { Text("Žádné dostupné historické události.") }

internal val noAssignedTasksText: @Composable LazyItemScope.() -> Unit = { Text("Žádné přidělené úkoly pro toto lůžko.") }

internal val nextBedLabel: @Composable RowScope.() -> Unit = { Text("DALŠÍ LŮŽKO") }
