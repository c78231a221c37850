/*
 * Holds fixed Czech button labels as composable RowScope lambdas, matching the content slot that
 * Material 3 buttons take.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values, so every call site shares one lambda instance instead of building a new one on
 * each recomposition.
 */
internal val repeatButtonLambda: @Composable RowScope.() -> Unit = { Text("OPAKOVAT ČTENÍ") }
internal val previousButtonLambda: @Composable RowScope.() -> Unit = { Text("PŘEDCHOZÍ") }
internal val nextButtonLambda: @Composable RowScope.() -> Unit = { Text("DALŠÍ") }
internal val backToMenuButtonLambda: @Composable RowScope.() -> Unit = { Text("ZPĚT DO MENU") }
