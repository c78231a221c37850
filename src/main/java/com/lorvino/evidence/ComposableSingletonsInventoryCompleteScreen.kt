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
internal object `ComposableSingletons$InventoryCompleteScreenKt` {
    /**
     * The body never uses the RowScope receiver; it only emits Text, so the caption picks up the
     * text style and content color its surrounding slot provides.
     */
    val `lambda$-515367097`: @Composable RowScope.() -> Unit = {
        Text("ZAH\u00c1JIT INVENTURU")
    }

    val `lambda$-1083339320`: @Composable RowScope.() -> Unit = {
        Text("ZP\u011aT DO MENU")
    }

    val `lambda$493398897`: @Composable RowScope.() -> Unit = {
        Text("POKRA\u010cOVAT BEZ GPS")
    }

    val `lambda$-1787261976`: @Composable RowScope.() -> Unit = {
        Text("OPAKOVAT GPS")
    }

    /**
     * With no receiver, this value and the next fit a plain composable slot rather than a
     * row-content slot.
     */
    val `lambda$-424083631`: @Composable () -> Unit = {
        Text("Pozn\u00e1mka k inventu\u0159e")
    }

    val `lambda$978620986`: @Composable () -> Unit = {
        Text("Pozn\u00e1mka k p\u0159\u00ed\u0161t\u00edmu nov\u00e9mu l\u016f\u017eku")
    }

    val `lambda$593211067`: @Composable RowScope.() -> Unit = {
        Text("HOTOVO")
    }

    val `lambda$-1687144791`: @Composable RowScope.() -> Unit = {
        Text("POVOLIT FOTOAPAR\u00c1T")
    }

    val `lambda$-214866198`: @Composable RowScope.() -> Unit = {
        Text("OPAKOVAT")
    }

    val `lambda$-285273840`: @Composable RowScope.() -> Unit = {
        Text("POZN\u00c1MKA")
    }

    val `lambda$-395731179`: @Composable RowScope.() -> Unit = {
        Text("UKON\u010cIT INVENTURU")
    }

    /**
     * The captions are string literals with no resource lookup, so they stay the same whatever the
     * device locale.
     */
    val `lambda$1992452862`: @Composable RowScope.() -> Unit = {
        Text("P\u0158ERU\u0160IT / MENU")
    }
}
