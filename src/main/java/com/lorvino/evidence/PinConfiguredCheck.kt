/*
 * Reports whether the PIN store says a service PIN is set up.
 */
package com.lorvino.evidence

internal class PinConfiguredCheck(
    private val pinStore: ServicePinStore,
) {
    suspend operator fun invoke(): Boolean = pinStore.configured()
}
