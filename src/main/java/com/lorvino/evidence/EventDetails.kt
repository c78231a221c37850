/*
 * The event type of an evidence record and its optional free-text note.
 */
package com.lorvino.evidence

data class EventDetails(val type: EvidenceEventType, val note: String?)
