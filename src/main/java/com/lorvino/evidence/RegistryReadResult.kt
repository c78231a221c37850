/*
 * Outcome of a registry read: a value with count and metadata, not ready, or an error reason.
 */
package com.lorvino.evidence

sealed class RegistryReadResult<out T> {
    data class Ready<T>(val value: T, val count: Long, val metadata: RegistryMetadata) :
        RegistryReadResult<T>()

    object NotReady : RegistryReadResult<Nothing>()

    data class Error(val reason: String) : RegistryReadResult<Nothing>()
}
