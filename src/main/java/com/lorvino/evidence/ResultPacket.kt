/*
 * Reads a stored result file laid out as a 4-byte manifest length, the manifest, then each part in
 * manifest order. read checks the whole file once and returns null when trOpen yields no stream.
 * part later seeks into the same file for a single part and checks its hash again.
 */
package com.lorvino.evidence

import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

internal class ResultPacket(
    val file: AtomicFile,
    val manifest: TrManifest,
) {
    val planId = manifest.json.trS("plan_id")
    val id = manifest.json.trS("result_id")

    fun part(p: TrPart): ByteArray {
        // Parts follow the 4-byte length prefix and the manifest, in manifest order.
        val offset = 4L + manifest.raw.size + manifest.parts.take(p.index).sumOf { it.bytes.toLong() }
        val bytes = ByteArray(p.bytes)
        RandomAccessFile(file.baseFile, "r").use {
            it.seek(offset)
            it.readFully(bytes)
        }
        check(syncSha(bytes) == p.hash) { "RESULT_LOCAL_PART_HASH" }
        return bytes
    }

    companion object {
        fun read(file: AtomicFile): ResultPacket? {
            val raw = trOpen(file) ?: return null
            DataInputStream(BufferedInputStream(raw)).use { input ->
                val size = input.readInt()
                // The manifest length is read big-endian and must be 1 byte to 1 MiB.
                check(size in 1..(1024 * 1024))
                val manifestBytes = ByteArray(size).also(input::readFully)
                val manifest = TrManifest(manifestBytes, "result")
                val digest = MessageDigest.getInstance("SHA-256")
                manifest.parts.forEach {
                    val bytes = ByteArray(it.bytes)
                    input.readFully(bytes)
                    check(syncSha(bytes) == it.hash)
                    digest.update(bytes)
                }
                // No bytes may follow the last part, and all parts together must hash to the
                // manifest's payload hash.
                check(input.read() == -1 && trHex(digest.digest()) == manifest.payloadHash) { "RESULT_LOCAL_HASH" }
                return ResultPacket(file, manifest)
            }
        }
    }
}
