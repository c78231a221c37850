/*
 * INVALID means the scan did not parse; the others follow the lookup.
 */
package com.lorvino.evidence

internal enum class InventoryLiveStatus { FOUND, NOT_FOUND, NOT_READY, ERROR, INVALID }
