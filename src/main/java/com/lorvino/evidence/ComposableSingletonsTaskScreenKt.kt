/*
 * Keeps each fixed text label as one stored composable value, so callers pass the same instance
 * into a slot on every recomposition rather than building a fresh lambda each time.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared, state-free content lambdas used by the task screen's buttons and list items.
internal object ComposableSingletonsTaskScreenKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so any of these row
     * labels can be passed straight in as a button's content.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("ZP\u011aT")
    }

    internal val backArrowLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 ZP\u011aT")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("ZKUSIT ZNOVU")
    }

    internal val taskResultLabel: @Composable RowScope.() -> Unit = {
        Text("V\u00ddSLEDEK \u00daKOLU")
    }

    internal val closeCancelledTaskLabel: @Composable RowScope.() -> Unit = {
        Text("UZAV\u0158\u00cdT ZRU\u0160EN\u00dd \u00daKOL")
    }

    internal val backToListLabel: @Composable RowScope.() -> Unit = {
        Text("ZP\u011aT NA SEZNAM")
    }

    internal val taskDetailLabel: @Composable RowScope.() -> Unit = {
        Text("DETAIL \u00daKOLU")
    }

    /**
     * The LazyItemScope receiver lets this be used directly as an item body in a lazy list, and
     * the bold weight sets the header apart from the other labels.
     */
    internal val bedListHeader: @Composable LazyItemScope.() -> Unit = {
        Text("SEZNAM L\u016e\u017dEK", fontWeight = FontWeight.Bold)
    }

    internal val bedCardLabel: @Composable RowScope.() -> Unit = {
        Text("KARTA L\u016e\u017dKA")
    }
}
