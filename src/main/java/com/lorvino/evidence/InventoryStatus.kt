/*
 * Lifecycle states of a session, matching the inventory_status column's allowed values.
 */
package com.lorvino.evidence

enum class InventoryStatus { OPEN, FINISHED }
