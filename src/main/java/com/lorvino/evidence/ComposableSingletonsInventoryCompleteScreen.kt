/*
 * Each fixed caption is built once as a composable lambda value when the object initialises, so
 * callers can pass the same instance into a slot on every recomposition instead of creating a new
 * lambda. The lambdas typed with a RowScope receiver fit row-content slots such as a button's
 * content.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, stateless composable contents (button and field labels) of the inventory completion screen.
internal object ComposableSingletonsInventoryCompleteScreen {
    /**
     * The body never uses the RowScope receiver; it only emits Text, so the caption picks up the
     * text style and content color its surrounding slot provides.
     */
    val inventoryStartButtonText: @Composable RowScope.() -> Unit = {
        Text("ZAH\u00c1JIT INVENTURU")
    }

    val inventoryBackToMenuButtonText: @Composable RowScope.() -> Unit = {
        Text("ZP\u011aT DO MENU")
    }

    val inventoryWithoutGpsButtonText: @Composable RowScope.() -> Unit = {
        Text("POKRA\u010cOVAT BEZ GPS")
    }

    val inventoryRetryGpsButtonText: @Composable RowScope.() -> Unit = {
        Text("OPAKOVAT GPS")
    }

    /**
     * With no receiver, this value and the next fit a plain composable slot rather than a
     * row-content slot.
     */
    val inventoryNoteLabel: @Composable () -> Unit = {
        Text("Pozn\u00e1mka k inventu\u0159e")
    }

    val inventoryBedNoteLabel: @Composable () -> Unit = {
        Text("Pozn\u00e1mka k p\u0159\u00ed\u0161t\u00edmu nov\u00e9mu l\u016f\u017eku")
    }

    val inventoryNoteDoneButtonText: @Composable RowScope.() -> Unit = {
        Text("HOTOVO")
    }

    val inventoryAllowCameraButtonText: @Composable RowScope.() -> Unit = {
        Text("POVOLIT FOTOAPAR\u00c1T")
    }

    val inventoryRetryButtonText: @Composable RowScope.() -> Unit = {
        Text("OPAKOVAT")
    }

    val inventoryNoteButtonText: @Composable RowScope.() -> Unit = {
        Text("POZN\u00c1MKA")
    }

    val inventoryFinishButtonText: @Composable RowScope.() -> Unit = {
        Text("UKON\u010cIT INVENTURU")
    }

    /**
     * The captions are string literals with no resource lookup, so they stay the same whatever the
     * device locale.
     */
    val inventoryLeaveButtonText: @Composable RowScope.() -> Unit = {
        Text("P\u0158ERU\u0160IT / MENU")
    }
}
