/*
 * Value record for one transfer part, holding its index, byte count and hash.
 */
package com.lorvino.evidence

data class TrPart(val index: Int, val bytes: Int, val hash: String)
