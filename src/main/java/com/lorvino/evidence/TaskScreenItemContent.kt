package com.lorvino.evidence

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Content of one task list row: a card for the summary at the given index.
private fun taskScreenItemContent(
    items: List<TaskSummary>,
    receipts: Map<String, String>,
    states: MutableState<Map<String, RunState>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedId: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    TaskListCard(
        plan = item,
        run = states.value[item.id],
        receipt = receipts[item.id],
        enabled = !loading.value && error.value == null,
        onOpen = remember(item) { { selectedId.value = item.id } }
    )
}
