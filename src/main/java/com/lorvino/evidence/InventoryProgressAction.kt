/*
 * Runs the progress action on the caller's dispatcher and returns its result unchanged.
 */
package com.lorvino.evidence

internal suspend fun runProgressAction(action: () -> InventoryProgress): InventoryProgress =
    action()
