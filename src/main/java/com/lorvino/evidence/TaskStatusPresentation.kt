/*
 * Turns stored task-result files into a receipt code for each plan, for display. loadReceipts
 * walks the plan ids staged for an operator and picks each plan's committed acknowledgement and
 * binary. It verifies the binary with manifest and cross-checks the identity fields and the
 * acknowledgement. Each plan yields "ACK-S", "ACK-W" or "NEPOTVRZENO", which receiptLabel maps to
 * UI text.
 */
package com.lorvino.evidence

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object TaskStatusPresentation {
    /**
     * Null or any unlisted code, such as a plan missing from the loadReceipts map, gets the
     * fallback label.
     */
    fun receiptLabel(receipt:String?) = when(receipt){
        "ACK-W" -> "ACK-W | Převzato ve WIN"
        "ACK-S" -> "ACK-S | Uloženo na serveru"
        "NEPOTVRZENO" -> "Potvrzení nelze ověřit"
        else -> "Čeká na potvrzení SYNC"
    }

    // A committed ".bak" copy takes precedence over the plain file.
    private fun committed(folder: File, name: String): File? {
        val bak = File(folder, "$name.bak")
        val file = File(folder, name)

        // Uses isFile, so a directory with either name is ignored, and null means the plan has no
        // committed copy.
        return when {
            bak.isFile -> bak
            file.isFile -> file
            else -> null
        }
    }

    /**
     * Reads a big-endian 4-byte length, the manifest, then each part in manifest order, and throws
     * on any mismatch or short read.
     */
    private fun manifest(file: File): TrManifest =
        DataInputStream(file.inputStream().buffered()).use { input ->
            val mLen = input.readInt()

            // Bounds the length to 1 byte through 1 MiB before allocating, so a corrupt header
            // cannot request a huge or negative array.
            check(mLen in 1..1024 * 1024)

            val mBytes = ByteArray(mLen)

            input.readFully(mBytes)

            val manifest = TrManifest(mBytes, "result")

            val digest = MessageDigest.getInstance("SHA-256")

            manifest.parts.forEach { entry ->
                val payload = ByteArray(entry.bytes)

                input.readFully(payload)

                check(syncSha(payload) == entry.hash)

                digest.update(payload)
            }

            // Trailing bytes are rejected, so the file must be exactly the manifest plus its
            // parts.
            check(input.read() == -1)
            check(trHex(digest.digest()) == manifest.payloadHash)

            manifest
        }

    fun loadReceipts(context: Context, operator: OperatorProfile): Map<String, String> {
        val app = context.applicationContext
        val resultDirectory = File(app.noBackupFilesDir, "task-results-v1")

        if (!resultDirectory.isDirectory) {
            return emptyMap()
        }

        // A missing or unreadable registration becomes null, so checkNotNull below marks every
        // acknowledged plan NEPOTVRZENO.
        val registration = PostmanTokenStore(app).run {
            try {
                load()?.let { device(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }

        return TaskResultOutbox(app)
            .stage(operator)
            .filter(::trUuid)
            .mapNotNull { planId ->
                val record = committed(resultDirectory, "$planId.ack") ?: return@mapNotNull null

                planId to try {
                    val reg = checkNotNull(registration)
                    val binary = checkNotNull(committed(resultDirectory, "$planId.bin"))
                    val manifest = manifest(binary)

                    check(manifest.json.trS("plan_id") == planId)
                    check(manifest.json.trS("operator_id") == operator.fields.operatorId)
                    check(manifest.json.trS("app_instance_id") == operator.appInstanceId)

                    // Checking the size before readBytes rejects an empty or oversized
                    // acknowledgement without loading it.
                    check(record.length() in 1L..1024 * 1024)

                    val receipt = trJson(record.readBytes())
                    val status = receipt.trS("status")

                    check(
                        status in setOf("ACK-S", "ACK-W")
                    )

                    manifest.receipt(receipt, status, reg)

                    status
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    "NEPOTVRZENO"
                }
            }
            .toMap()
    }
}
