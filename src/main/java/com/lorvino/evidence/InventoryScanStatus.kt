/*
 * Lists the outcomes a single inventory scan can be reported with.
 */
package com.lorvino.evidence

enum class InventoryScanStatus {
    SAVED,
    DUPLICATE,
    INVALID,
    NOT_FOUND,
    NOT_READY,
    ERROR
}
