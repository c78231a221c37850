/*
 * Outcomes of a location request: success or one failure reason.
 */
package com.lorvino.evidence

enum class LocationStatus {
    ACQUIRED,
    NO_PERMISSION,
    PROVIDER_DISABLED,
    TIMEOUT,
    CANCELLED,
    ERROR,
}
