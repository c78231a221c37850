/*
 * Bundles master history or its error, registry lookup, local events and task lines.
 */
package com.lorvino.evidence

internal data class AssetCardData(
    val master: HistoryRead?,
    val masterError: String?,
    val registry: RegistryLookupResult,
    val local: List<LocalHistoryEvent>,
    val tasks: List<AssetTaskLine>
)
