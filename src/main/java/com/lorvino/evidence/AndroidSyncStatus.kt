/*
 * Immutable sync state for display, whose defaults describe waiting before any sync.
 */
package com.lorvino.evidence

data class AndroidSyncStatus(
    val busy: Boolean = false,
    val message: String = "SYNC – čeká na připojení",
    val lastSuccess: Long = 0L,
    val pending: Int = 0,
    val device: String? = null,
    val taskMessage: String = "ÚKOLY – čekají na SYNC"
)
