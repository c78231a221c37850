/*
 * Bundles registry metadata, the candidate cleanup sessions and the otherOpen flag.
 */
package com.lorvino.evidence

internal data class CleanupPlan(
    val metadata: RegistryMetadata,
    val sessions: List<CleanupSession>,
    val otherOpen: Boolean
)
