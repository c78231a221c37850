/*
 * Holds one operator's settings and rejects any malformed value in init, so every instance has
 * already passed these checks; allows tests an event type against a nine-bit permission mask, and
 * matches compares operator ids.
 */
package com.lorvino.evidence

internal data class UserQrSettings(
    val fields: OperatorFields,
    val active: Boolean,
    val permissionsMask: Int?,
    val activationKey: String? = null
) {
    init {
        // Operator id must be 1 to 32 ASCII digits, with no sign or spaces.
        require(fields.operatorId.length in 1..32 && fields.operatorId.all { it in '0'..'9' })
        require(validName(fields.firstName) && validName(fields.lastName))
        require(
            fields.phone.isEmpty() ||
                (
                    fields.phone.length <= 64 &&
                        fields.phone == fields.phone.trim() &&
                        fields.phone.any { it in '0'..'9' } &&
                        fields.phone.all { it in "0123456789+()- ./" }
                    )
        )
        // An empty email passes; otherwise the last '@' needs a character on each side, so "a@b"
        // passes ('@' at 1, in 1..<2) but "ab@" fails.
        require(
            fields.email.isEmpty() ||
                (
                    fields.email.length <= 254 &&
                        fields.email.none { it.isWhitespace() || it.isISOControl() } &&
                        fields.email.lastIndexOf('@').let { it in 1..<fields.email.lastIndex }
                    )
        )
        // Nine bits, 0 to 511, one per event type in bit().
        require(permissionsMask == null || permissionsMask in 0..0b111111111)
        activationKey?.let { require(trHash(it)) }
    }

    /**
     * Keeps names, phone, email and key out of logs.
     */
    override fun toString(): String = "UserQrSettings(redacted)"

    /**
     * Needs active, a non-null mask and the event's bit, so mask 0b101 allows only E01 and E03.
     */
    fun allows(event: EvidenceEventType): Boolean =
        active && permissionsMask != null && (permissionsMask and event.bit()) != 0

    /**
     * A null profile always matches.
     */
    fun matches(existing: OperatorProfile?): Boolean = existing == null || fields.operatorId == existing.fields.operatorId

    companion object {
        private fun validName(value: String): Boolean =
            value.length in 1..100 && value == value.trim() && value.any(Char::isLetter) && value.none(Char::isISOControl)

        private fun EvidenceEventType.bit(): Int = when (this) {
            EvidenceEventType.E01 -> 1
            EvidenceEventType.E02 -> 1 shl 1
            EvidenceEventType.E03 -> 1 shl 2
            EvidenceEventType.E04 -> 1 shl 3
            EvidenceEventType.E05 -> 1 shl 4
            EvidenceEventType.E06 -> 1 shl 5
            EvidenceEventType.E07 -> 1 shl 6
            EvidenceEventType.E08 -> 1 shl 7
            EvidenceEventType.E09 -> 1 shl 8
        }
    }
}
