/*
 * Holds an SQL statement, its string arguments and a page number.
 */
package com.lorvino.evidence

data class EvidenceQuery(val sql: String, val args: List<String>, val page: Int)
