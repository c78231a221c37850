/*
 * Runs one SQL query with string arguments and returns its rows as lists of column values.
 */
package com.lorvino.evidence

interface RegistryReadConnection {
    fun query(sql: String, args: List<String>): List<List<Any?>>
}
