/*
 * File-private levels of location permission.
 */
package com.lorvino.evidence

private enum class LocationPermissionState { PRECISE, APPROXIMATE, NOT_GRANTED }
