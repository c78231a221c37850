/*
 * Holds an operator's fields with optional QR, permission and revision data, and decides validity
 * and event access. A valid profile either has no revisions and no photo hash, or has positive
 * revisions, configured QR and a well-formed hash. Event access needs active QR, a mask and no
 * revocation.
 */
package com.lorvino.evidence

data class OperatorProfile(
    val fields: OperatorFields,
    val appInstanceId: String,
    val qrActive: Boolean? = null,
    val permissionsMask: Int? = null,
    val profileRevision: Long? = null,
    val permissionsRevision: Long? = null,
    val masterPhotoHash: String? = null,
    val accessRevoked: Boolean = false
) {
    val qrConfigured: Boolean get() = qrActive != null

    internal val isValid: Boolean
        get() = OperatorValidation.isInstanceId(appInstanceId) &&
            (profileRevision == null && permissionsRevision == null && masterPhotoHash == null ||
                profileRevision?.let { it > 0 } == true &&
                permissionsRevision?.let { it > 0 } == true &&
                qrConfigured &&
                (masterPhotoHash == null || trHash(masterPhotoHash))) &&
            when (qrActive) {
                // Without QR settings there must be no mask, and plain field validation must
                // report no errors.
                null -> permissionsMask == null && OperatorValidation.errors(fields).isEmpty()
                else -> runCatching { UserQrSettings(fields, checkNotNull(qrActive), permissionsMask) }.isSuccess
            }

    internal fun allows(event: EvidenceEventType): Boolean =
        !accessRevoked && qrActive == true && permissionsMask != null &&
            UserQrSettings(fields, true, permissionsMask).allows(event)
}
