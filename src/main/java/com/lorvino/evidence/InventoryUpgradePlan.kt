/*
 * Builds upgrade SQL from versions 1 to 4 to version 5: general steps up to 4, then the inventory
 * tables.
 */
package com.lorvino.evidence

internal object InventoryUpgradePlan {
    fun statements(oldVersion: Int, newVersion: Int): List<String> {
        check(
            newVersion == 5 && oldVersion in 1..<5,
        ) { "Chybí migrace databáze: $oldVersion -> $newVersion" }
        return buildList {
            if (oldVersion < 4) {
                addAll(DatabaseUpgradePlan.statements(oldVersion, 4))
            }
            addAll(InventorySchema.createStatements)
        }
    }
}
