/*
 * Trims and validates operator fields, then builds a new profile from them. errors returns a map
 * of failing fields in check order, and an empty map means the fields are valid. prepare trims the
 * fields, requires no errors and a canonical instance UUID, and reuses the existing instance id or
 * generates a new one.
 */
package com.lorvino.evidence

import java.util.UUID

internal object OperatorValidation {
    private const val ALLOWED_LOCAL_CHARS =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!#$%&'*+-/=?^_`{|}~"

    fun normalize(fields: OperatorFields) = fields.copy(
        operatorId = fields.operatorId.trim(),
        firstName = fields.firstName.trim(),
        lastName = fields.lastName.trim(),
        phone = fields.phone.trim(),
        email = fields.email.trim()
    )

    fun errors(fields: OperatorFields): Map<OperatorField, String> {
        val value = normalize(fields)
        val errors = linkedMapOf<OperatorField, String>()
        // The ID must be 1 to 32 ASCII digits: "0042" passes, while "12a" and "" fail.
        if (value.operatorId.length !in 1..32 || !value.operatorId.all { it in '0'..'9' }) {
            errors[OperatorField.ID] = ""
        }
        if (!validName(value.firstName)) errors[OperatorField.FIRST_NAME] =
            ""
        if (!validName(value.lastName)) errors[OperatorField.LAST_NAME] =
            "Zadej příjmení."
        // Example: "+420 123 456 789" has 12 digits and only allowed characters, with the plus
        // sign first, so it passes. "(+420)…" fails because its plus sign is not at index 0.
        val digits = value.phone.count { it in '0'..'9' }
        val validPhone = value.phone.length <= 40 &&
            digits in 6..15 &&
            value.phone.all { it in "0123456789+()- ./" } &&
            value.phone.drop(1).none { it == '+' }
        if (!validPhone) errors[OperatorField.PHONE] = "Zadej platné telefonní číslo."
        if (!validEmail(value.email)) errors[OperatorField.EMAIL] =
            "Zadej platný e-mail."
        return errors
    }

    /**
     * A name needs at least one letter, so "123" fails.
     */
    private fun validName(value: String): Boolean =
        value.length in 1..100 &&
            value.any(Char::isLetter) &&
            value.none(Char::isISOControl)

    private fun validEmail(value: String): Boolean {
        if (value.length !in 3..254 || value.any { it.isWhitespace() || it.isISOControl() }) {
            return false
        }
        val parts = value.split('@')
        if (parts.size != 2) return false
        val local = parts[0]
        val domain = parts[1]
        if (local.length !in 1..64 ||
            local.startsWith('.') ||
            local.endsWith('.') ||
            ".." in local ||
            local.any { it !in ALLOWED_LOCAL_CHARS }
        ) {
            return false
        }
        // At least two ASCII labels are required, so "user@localhost" and Unicode domain names
        // fail.
        val labels = domain.split('.')
        if (labels.size < 2) return false
        labels.forEach { label ->
            if (label.length !in 1..63 ||
                label.first() == '-' ||
                label.last() == '-' ||
                label.any { it !in 'a'..'z' && it !in 'A'..'Z' && it !in '0'..'9' && it != '-' }
            ) {
                return false
            }
        }
        // The top-level label must contain at least one letter.
        return labels.last().any { it in 'a'..'z' || it in 'A'..'Z' }
    }

    /**
     * Only the canonical lowercase form passes, because UUID.toString prints lowercase and
     * uppercase input therefore does not compare equal.
     */
    fun isInstanceId(value: String): Boolean =
        try { UUID.fromString(value).toString() == value } catch (e: IllegalArgumentException) { false }

    fun prepare(fields: OperatorFields, existingInstanceId: String? = null): OperatorProfile {
        // Trimming first means the returned profile holds the trimmed values.
        val value = normalize(fields)
        require(errors(value).isEmpty()) { "Neplatná konfigurace pracovníka." }
        require(existingInstanceId == null || isInstanceId(existingInstanceId)) {
            "Neplatné UUID instalace."
        }
        return OperatorProfile(
            value, existingInstanceId ?: UUID.randomUUID().toString()
        )
    }
}
