/*
 * Carries one accepted location reading plus the provider and permission level that produced it.
 */
package com.lorvino.evidence

data class GpsFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val timestampMillis: Long,
    val elapsedRealtimeNanos: Long,
    val provider: String,
    val precisePermission: Boolean,
)
