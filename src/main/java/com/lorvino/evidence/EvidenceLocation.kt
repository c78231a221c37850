/*
 * Result of a location lookup: either a validated position fix or the status explaining why none
 * is available.
 */
package com.lorvino.evidence

sealed class EvidenceLocation {
    data class Acquired(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Float,
        val timestampMillis: Long,
        val provider: String,
        val precisePermission: Boolean
    ) : EvidenceLocation() {
        init {
            require(latitude.isFinite() && latitude in -90.0..90.0)
            require(longitude.isFinite() && longitude in -180.0..180.0)
            require(accuracyMeters.isFinite() && accuracyMeters > 0f)
            require(timestampMillis > 0L)
            // The provider must match the permission: "gps" with precise permission, "network"
            // without it.
            require(provider == if (precisePermission) "gps" else "network")
        }
    }
    data class Unavailable(val reason: LocationStatus) : EvidenceLocation() {
        /**
         * ACQUIRED is rejected here, so that status always comes with an Acquired fix.
         */
        init { require(reason != LocationStatus.ACQUIRED) }
    }
}

// Turns a GPS outcome into the location stored with a record.
internal fun taskLocation(gps: GpsResult): EvidenceLocation = when (gps) {
    is GpsResult.Success -> EvidenceLocation.Acquired(
        gps.fix.latitude,
        gps.fix.longitude,
        gps.fix.accuracyMeters,
        gps.fix.timestampMillis,
        gps.fix.provider,
        gps.fix.precisePermission,
    )
    is GpsResult.Unavailable -> EvidenceLocation.Unavailable(LocationStatus.valueOf(gps.reason.name))
}
