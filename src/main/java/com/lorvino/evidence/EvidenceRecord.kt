/*
 * Holds one evidence record: a parsed identity plus scan, operator and location data. The init
 * block rejects any instance whose fields break the rules the evidence table's CHECK constraints
 * also apply. create builds a record from an operator profile, normalizing its fields and
 * assigning a fresh random UUID as recordId.
 */
package com.lorvino.evidence

import java.util.UUID

data class EvidenceRecord(
    val recordId: String,
    val identity: Gs1Parser.BedIdentity,
    val rawHex: String?,
    val scannedAtMillis: Long,
    val scanTimeZoneId: String,
    val operatorId: String,
    val operatorFirstName: String,
    val operatorLastName: String,
    val appInstanceId: String,
    val location: EvidenceLocation,
) {
    init {
        require(OperatorValidation.isInstanceId(recordId))
        require(OperatorValidation.isInstanceId(appInstanceId))
        require(scannedAtMillis > 0)
        require(scanTimeZoneId.isNotBlank() && scanTimeZoneId.none { it.isISOControl() })
        // The operator id must be 1 to 32 ASCII digits, so "0042" passes while "42a" and "" fail.
        require(operatorId.length in 1..32 &&
            operatorId.all { it in '0'..'9' })
        // Each name needs 1 to 100 characters, at least one letter and no control characters, so
        // "---" fails.
        listOf(operatorFirstName, operatorLastName).forEach { name ->
            require(name.length in 1..100 &&
                name.any(Char::isLetter) && name.none(Char::isISOControl))
        }
        // The identity must be exactly what parsing its own raw text yields.
        require(Gs1Parser.parse(identity.rawText) == Gs1Parser.Result.Success(identity))
        // When present, rawHex must be uppercase byte pairs separated by single spaces, such as
        // "0A FF"; "0a ff" or a trailing space fails.
        require(rawHex == null || rawHex.matches(Regex("[0-9A-F]{2}( [0-9A-F]{2})*")))
    }
    companion object {
        fun create(identity: Gs1Parser.BedIdentity, rawHex: String?, scannedAtMillis: Long, scanTimeZoneId: String, operator: OperatorProfile, location: EvidenceLocation): EvidenceRecord {
            // Validity is confirmed before normalizing, and the constructor then checks the
            // normalized values again.
            require(operator.isValid)
            val fields = OperatorValidation.normalize(operator.fields)
            return EvidenceRecord(UUID.randomUUID().toString(), identity, rawHex, scannedAtMillis, scanTimeZoneId, fields.operatorId, fields.firstName, fields.lastName, operator.appInstanceId, location)
        }
    }
}
