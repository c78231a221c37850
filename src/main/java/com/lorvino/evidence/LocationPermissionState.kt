/*
 * File-private levels of location permission.
 */
package com.lorvino.evidence

internal enum class LocationPermissionState { PRECISE, APPROXIMATE, NOT_GRANTED }
