/*
 * Holds the timeout, the maximum fix age and the freshness test: a fix counts only if it was taken
 * after the request began, at most 10 s before now, with valid coordinates and positive finite
 * accuracy.
 */
@file:JvmName("GpsAcquisitionKt")

package com.lorvino.evidence

const val GPS_TIMEOUT_MS = 45_000L
const val MAX_FIX_AGE_NS = 10_000_000_000L

fun isFreshGpsFix(fix: GpsFix, requestStartNs: Long, nowNs: Long): Boolean =
    fix.timestampMillis > 0 && fix.elapsedRealtimeNanos > 0 &&
        fix.elapsedRealtimeNanos in requestStartNs..nowNs &&
        nowNs - fix.elapsedRealtimeNanos <= MAX_FIX_AGE_NS &&
        fix.latitude in -90.0..90.0 && fix.longitude in -180.0..180.0 &&
        fix.accuracyMeters.isFinite() &&
        fix.accuracyMeters > 0f
