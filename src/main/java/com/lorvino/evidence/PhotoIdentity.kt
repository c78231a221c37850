package com.lorvino.evidence

/**
 * Operator identity: a numeric operator id of up to 32 digits and a valid app instance id.
 */
data class PhotoIdentity(
    val operatorId: String,
    val appInstanceId: String,
) {
    init {
        require(operatorId.length in 1..32 && operatorId.all { it in '0'..'9' })
        require(OperatorValidation.isInstanceId(appInstanceId))
    }

    companion object {
        fun from(profile: OperatorProfile): PhotoIdentity =
            PhotoIdentity(profile.fields.operatorId, profile.appInstanceId)
    }
}
