/*
 * Reports presence by loading the stored password and testing only that the result is non-null;
 * the password itself is discarded.
 */
package com.lorvino.evidence

import kotlinx.coroutines.CoroutineScope

/** Checks whether an SMTP password is stored. */
internal class PasswordPresenceCheck(private val passwordStore: SmtpPasswordStore) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean = passwordStore.load() != null
}
