/*
 * Checks, hashes and compares numeric service PINs, and counts failed attempts toward a timed
 * lockout.
 */
package com.lorvino.evidence

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object ServicePin {
    const val MAX_FAILURES = 5
    const val LOCK_MS = 60_000L
    const val ITERATIONS = 600_000

    /**
     * Accepts 6 to 12 ASCII digits only.
     */
    fun valid(pin: String): Boolean = pin.length in 6..12 && pin.all { it in '0'..'9' }

    fun salt(): ByteArray = ByteArray(24).also { SecureRandom().nextBytes(it) }

    fun hash(pin: String, salt: ByteArray): ByteArray {
        // Derives a 32-byte key from the PIN and a 24-byte salt. The finally clears both PIN
        // copies even when derivation throws.
        require(valid(pin) && salt.size == 24)
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, ITERATIONS, 32 * 8)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    fun matches(pin: String, salt: ByteArray, expected: ByteArray): Boolean {
        if (!valid(pin)) return false
        val actual = hash(pin, salt)
        return try {
            // Compared in constant time, and the derived key is zeroed afterwards.
            MessageDigest.isEqual(actual, expected)
        } finally {
            actual.fill(0)
        }
    }

    data class Attempts(val failures: Int = 0, val until: Long = 0) {
        fun locked(now: Long): Boolean = until > now

        fun failure(now: Long): Attempts {
            // Failures keep counting before any lock and while one is active, and the count
            // restarts once a lock has expired. Example: the fifth failure locks for 60 s, another
            // failure while locked extends the lock, and the first failure after expiry gives 1.
            val next = (if (until == 0L || locked(now)) failures else 0) + 1
            return if (next >= MAX_FAILURES) Attempts(MAX_FAILURES, now + LOCK_MS) else Attempts(next)
        }
    }
}
