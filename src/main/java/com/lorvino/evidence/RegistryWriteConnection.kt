/*
 * Minimal database access RegistryWrite needs: a transaction wrapper, parameterized statements and
 * row queries.
 */
package com.lorvino.evidence

interface RegistryWriteConnection {
    fun <T> transaction(action: () -> T): T
    fun execute(sql: String, args: List<Any?>)
    fun query(sql: String, args: List<String> = emptyList()): List<List<Any?>>
}
