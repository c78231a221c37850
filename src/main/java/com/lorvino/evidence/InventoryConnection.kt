/*
 * Joins registry read and write access in one connection type.
 */
package com.lorvino.evidence

internal interface InventoryConnection : RegistryWriteConnection, RegistryReadConnection {
    override fun query(sql: String, args: List<String>): List<List<Any?>>
}
