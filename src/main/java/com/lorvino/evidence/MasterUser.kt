/*
 * Bundles a user's QR settings, revision counters and optional photo data.
 */
package com.lorvino.evidence

internal data class MasterUser(
    val settings: UserQrSettings,
    val profileRev: Long,
    val permissionRev: Long,
    val photoHash: String?,
    val jpeg: ByteArray?,
)
