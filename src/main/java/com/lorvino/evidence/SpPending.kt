/*
 * Holds a pending entry as a code, a Long time value and an optional note.
 */
package com.lorvino.evidence

internal data class SpPending(
  val code: String,
  val at: Long,
  val note: String?
)
