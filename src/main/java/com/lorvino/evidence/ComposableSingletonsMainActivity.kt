/*
 * Holds fixed labels for the main screen's permission, location and completion controls as
 * composable lambdas created once at top level.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val mainAllowCameraButtonText: @Composable RowScope.() -> Unit = {
    Text("POVOLIT FOTOAPARÁT")
}

internal val mainAllowLocationButtonText: @Composable RowScope.() -> Unit = {
    Text("POVOLIT POLOHU")
}

/**
 * This lambda has no RowScope receiver, unlike its neighbours, so it suits a slot that takes a
 * plain composable rather than button content.
 */
internal val mainNoteLabel: @Composable () -> Unit = {
    Text("POZNÁMKA (nepovinná)")
}

internal val mainClearLocationButtonText: @Composable RowScope.() -> Unit = {
    Text("ZRUŠIT MĚŘENÍ POLOHY")
}

internal val mainDoneButtonText: @Composable RowScope.() -> Unit = {
    Text("HOTOVO")
}
