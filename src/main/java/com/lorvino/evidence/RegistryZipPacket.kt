/*
 * Pairs registry metadata and assets with the SHA-256 of their zip.
 */
package com.lorvino.evidence

data class RegistryZipPacket(
    val metadata: RegistryMetadata,
    val assets: List<RegistryAsset>,
    val zipSha256: String,
)
