/*
 * Display data for one event type: category, short label, path data.
 */
package com.lorvino.evidence

data class EventVisual(
    val group: EventGroup,
    val shortLabel: String,
    val path: String
)
