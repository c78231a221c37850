/*
 * One page of decoded history rows, and whether more rows follow.
 */
package com.lorvino.evidence

data class EventHistoryPage(
    val records: List<EventHistoryRecord>,
    val hasNext: Boolean
)
