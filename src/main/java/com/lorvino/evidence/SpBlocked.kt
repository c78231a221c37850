/*
 * Refusal of an evidence operation by the movement gate; its message is shown to the operator.
 */
package com.lorvino.evidence

class SpBlocked(message: String) : Exception(message)
