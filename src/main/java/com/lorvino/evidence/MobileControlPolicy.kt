/*
 * Validates remote control commands and runs device deactivation. command accepts only version 1
 * of the contract and yields the device id to deactivate, or null for NONE. Failed checks throw
 * IllegalStateException.
 */
package com.lorvino.evidence

import java.io.File

object MobileControlPolicy {
    fun command(contract: String, version: Long, command: String, id: String?, acknowledged: Boolean, device: String): String? {
        check(contract == "HIAI_MOBILE_CONTROL" && version == 1L)
        // Device ids are android plus one to nine digits with no leading zero, e.g. android42.
        check(device.matches(Regex("android[1-9][0-9]{0,8}")))
        return when (command) {
            "NONE" -> {
                check(id == null && !acknowledged)
                null
            }
            "DEACTIVATE" -> {
                check(id == device)
                device
            }
            else -> error("Neznámý řídicí příkaz")
        }
    }

    fun cleanDirectory(root: File, keep: Set<String>) {
        // listFiles gives null for a non-directory or an I/O error, which fails here.
        val removable = checkNotNull(root.listFiles()).filterNot { it.name in keep }
        removable.forEach {
            val removed = it.deleteRecursively()
            check(removed && !it.exists()) { "Nelze odstranit ${it.name}" }
        }
        checkNotNull(root.listFiles()).forEach { check(it.name in keep) }
    }

    fun complete(alreadyAcked: Boolean, wipe: () -> Unit, acknowledge: () -> Unit, persistAck: () -> Unit, removeCredentials: () -> Unit, requireActivation: () -> Unit, clearJournal: () -> Unit) {
        // A prior acknowledgement skips wipe and acknowledge steps, but the credential, activation
        // and journal steps always run.
        if (!alreadyAcked) {
            wipe()
            acknowledge()
            persistAck()
        }
        removeCredentials()
        requireActivation()
        clearJournal()
    }
}
