/*
 * Pairs a registry key with a record id that may be null.
 */
package com.lorvino.evidence

data class TaskObservation(val key: RegistryKey, val recordId: String?)
