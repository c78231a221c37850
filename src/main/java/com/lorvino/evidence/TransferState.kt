/*
 * Immutable transfer status holding messages, receipts, a generation counter and optional history
 * info, with pre-sync defaults.
 */
package com.lorvino.evidence

data class TransferState(
    val resultMessage: String = "VÝSLEDKY – čekají na SYNC",
    val historyMessage: String = "HISTORIE – čeká na SYNC",
    val receipts: Map<String, String> = emptyMap(),
    val generation: Long = 0L,
    val historyInfo: HistoryInfo? = null
)
