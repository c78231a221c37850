/*
 * Lookup outcomes: Found and NotFound both carry registry metadata, NotReady carries nothing, and
 * Error carries a reason.
 */
package com.lorvino.evidence

sealed class RegistryLookupResult {
    object NotReady : RegistryLookupResult()
    data class Found(val asset: RegistryAsset, val metadata: RegistryMetadata) : RegistryLookupResult()
    data class NotFound(val metadata: RegistryMetadata) : RegistryLookupResult()
    data class Error(val reason: String) : RegistryLookupResult()
}
