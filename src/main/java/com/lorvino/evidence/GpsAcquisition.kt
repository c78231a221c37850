/*
 * Obtains one fresh location fix and reports it, or the reason it could not, through a callback at
 * most once per request. start chooses the GPS provider when fine permission is granted and the
 * network provider otherwise, registers a listener and a timeout on the main looper, and records
 * the live Request in active. Every outcome goes through finish, whose identity check on active
 * makes late listener calls, timeouts and cancels harmless.
 */
package com.lorvino.evidence

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class GpsAcquisition(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(LocationManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The only request whose listener and timeout may still finish; finish compares against it by
     * identity.
     */
    private var active: Request? = null

    fun start(callback: (GpsResult) -> Unit) {
        // Drops any previous request without invoking its callback, so only the new caller hears a
        // result.
        cancel(notify = false)
        val hasFine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val hasCoarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!hasFine && !hasCoarse) {
            callback(GpsResult.Unavailable(GpsResult.Reason.NO_PERMISSION))
            return
        }
        val service = manager ?: run {
            callback(GpsResult.Unavailable(GpsResult.Reason.ERROR))
            return
        }
        val provider = if (hasFine) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        try {
            if (!service.isProviderEnabled(provider)) {
                callback(GpsResult.Unavailable(GpsResult.Reason.PROVIDER_DISABLED)); return
            }
        } catch (_: SecurityException) {
            callback(GpsResult.Unavailable(GpsResult.Reason.NO_PERMISSION)); return
        } catch (_: RuntimeException) {
            callback(GpsResult.Unavailable(GpsResult.Reason.ERROR)); return
        }
        // Start time uses the elapsed-realtime clock, which is what fix timestamps and
        // isFreshGpsFix compare against.
        val request = Request(SystemClock.elapsedRealtimeNanos(), provider, hasFine, callback)
        request.timeout = Runnable { finish(request, GpsResult.Unavailable(GpsResult.Reason.TIMEOUT)) }
        request.listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Late callbacks from a finished or replaced request are ignored.
                if (active !== request) return
                val now = SystemClock.elapsedRealtimeNanos()
                // Rechecks the deadline here because a location delivered after the timeout must
                // not count, even if the timeout runnable has not run yet.
                if (now - request.startedNs >= GPS_TIMEOUT_MS * 1_000_000) {
                    finish(request, GpsResult.Unavailable(GpsResult.Reason.TIMEOUT)); return
                }
                val requiredPermission = if (request.precise) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION
                // Permission can be revoked while waiting, so it is rechecked on each update.
                if (!hasPermission(requiredPermission)) {
                    finish(request, GpsResult.Unavailable(GpsResult.Reason.NO_PERMISSION)); return
                }
                // Fixes from another provider or without accuracy are skipped, and the request
                // keeps waiting.
                if (location.provider != request.provider || !location.hasAccuracy()) return
                val fix = GpsFix(
                    location.latitude,
                    location.longitude,
                    location.accuracy,
                    location.time,
                    location.elapsedRealtimeNanos,
                    request.provider,
                    request.precise,
                )
                // Stale or implausible fixes are ignored rather than failing the request; waiting
                // continues until a fresh fix arrives or the timeout fires.
                if (isFreshGpsFix(fix, request.startedNs, now)) finish(request, GpsResult.Success(fix))
            }
            override fun onProviderDisabled(provider: String) {
                if (provider == request.provider) {
                    finish(request, GpsResult.Unavailable(GpsResult.Reason.PROVIDER_DISABLED))
                }
            }
            override fun onProviderEnabled(provider: String) = Unit
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        // active is set before registering, so a synchronous failure in requestLocationUpdates can
        // still finish this request.
        active = request
        handler.postDelayed(request.timeout, GPS_TIMEOUT_MS)
        try {
            service.requestLocationUpdates(provider, 0L, 0f, request.listener, Looper.getMainLooper())
        } catch (_: SecurityException) {
            finish(request, GpsResult.Unavailable(GpsResult.Reason.NO_PERMISSION))
        } catch (_: RuntimeException) {
            finish(request, GpsResult.Unavailable(GpsResult.Reason.ERROR))
        }
    }

    fun cancel(notify: Boolean = true) {
        active?.let { finish(it, GpsResult.Unavailable(GpsResult.Reason.CANCELLED), notify) }
    }

    private fun finish(request: Request, result: GpsResult, notify: Boolean = true) {
        if (active !== request) return
        // Cleared before cleanup and callback, so a reentrant start or cancel from the callback
        // sees no live request.
        active = null
        handler.removeCallbacks(request.timeout)
        try {
            manager?.removeUpdates(request.listener)
        } catch (_: RuntimeException) {
            // The callback must still complete if the framework rejects cleanup.
        }
        if (notify) request.callback(result)
    }

    private fun hasPermission(permission: String): Boolean =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private class Request(
        val startedNs: Long,
        val provider: String,
        val precise: Boolean,
        val callback: (GpsResult) -> Unit,
    ) {
        lateinit var listener: LocationListener
        lateinit var timeout: Runnable
    }
}
