/*
 * Groups one packet's id, hash, raw bytes, and record and session string lists.
 */
package com.lorvino.evidence

internal data class SyncPacket(
    val id: String,
    val hash: String,
    val bytes: ByteArray,
    val records: List<String>,
    val sessions: List<String>,
)
