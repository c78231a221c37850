/*
 * Outcome passed to the acquisition callback: a fix on success, otherwise a single failure reason.
 */
package com.lorvino.evidence

sealed class GpsResult {
    data class Success(val fix: GpsFix) : GpsResult()
    data class Unavailable(val reason: Reason) : GpsResult()

    enum class Reason { NO_PERMISSION, PROVIDER_DISABLED, TIMEOUT, CANCELLED, ERROR }
}
