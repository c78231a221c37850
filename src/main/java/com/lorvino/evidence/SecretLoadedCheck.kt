/*
 * Reports whether the SMTP password store loads a non-null password.
 */
package com.lorvino.evidence

internal class SecretLoadedCheck(
    private val secretStore: SmtpPasswordStore,
) {
    suspend operator fun invoke(): Boolean = secretStore.load() != null
}
