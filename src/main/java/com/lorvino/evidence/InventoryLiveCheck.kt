/*
 * Turns a raw scan into a live registry status. The string is parsed as GS1, then its GTIN and
 * serial are looked up, and the lookup result is mapped onto InventoryLiveStatus.
 */
package com.lorvino.evidence

import java.util.concurrent.CancellationException

internal object InventoryLiveCheck {
    fun verify(
        raw: String?,
        lookup: (RegistryKey) -> RegistryLookupResult
    ): InventoryLiveResult {
        // Any parse failure returns INVALID with no identity.
        val identity = when (val result = Gs1Parser.parse(raw)) {
            is Gs1Parser.Result.Success -> result.identity
            else -> return InventoryLiveResult(InventoryLiveStatus.INVALID)
        }
        val status = try {
            when (val result = lookup(RegistryKey(identity.gtin, identity.serialNumber))) {
                is RegistryLookupResult.Found -> if (result.asset.key == RegistryKey(identity.gtin, identity.serialNumber)) {
                    InventoryLiveStatus.FOUND
                } else {
                    InventoryLiveStatus.ERROR
                }
                is RegistryLookupResult.NotFound -> InventoryLiveStatus.NOT_FOUND
                RegistryLookupResult.NotReady -> InventoryLiveStatus.NOT_READY
                is RegistryLookupResult.Error -> InventoryLiveStatus.ERROR
            }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            InventoryLiveStatus.ERROR
        }
        return InventoryLiveResult(status, identity)
    }
}
