/*
 * Runs a deactivation that can resume after an interruption. begin records the target device in a
 * journal in noBackupFilesDir and sets the requested flow. finish reads that journal and passes
 * each step to MobileControlPolicy.complete as a lambda. A deactivation counts as pending while
 * the journal exists, and the activation-required marker file is what activationRequired reports.
 * Journal writes in begin and finish hold the same lock.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object MobileDeactivation {
    private const val JOURNAL = "mobile-deactivation-v1.json"
    private const val REQUIRED = "mobile-activation-required-v1"
    private val credentials = setOf("user-access-v2.bin", "postman-token-v1.bin")
    private val settings = setOf("service-pin-v1.bin", "smtp-password-v1.bin")
    private val lock = Any()
    val requested = MutableStateFlow(false)
    private fun file(c: Context, name: String) = AtomicFile(File(c.noBackupFilesDir, name))
    /**
     * Covers the AtomicFile backup and temporary names, so cleanup also keeps those files for
     * every kept name.
     */
    private fun names(base: String) = setOf(base, "$base.bak", "$base.new")
    /**
     * The .bak copy also counts, so a file caught in the middle of an atomic rewrite still reads
     * as present.
     */
    private fun exists(c: Context, name: String) = listOf(name, "$name.bak").any { File(c.noBackupFilesDir, it).exists() }
    fun isPending(c: Context) = exists(c, JOURNAL)
    fun activationRequired(c: Context) = exists(c, REQUIRED)
    private fun read(c: Context) = file(c, JOURNAL).openRead().use { trJson(it.readBytes()) }
    /**
     * Reads the file back and compares its string form, so a write that did not persist throws
     * IllegalStateException.
     */
    private fun write(c: Context, o: JSONObject) { trAtomic(file(c, JOURNAL)) { it.write(o.trBytes()) }; check(read(c).toString() == o.toString()) }
    fun begin(c: Context, device: String) {
        synchronized(lock) {
            check(validDevice(device))
            if (!isPending(c)) write(c, JSONObject().put("device", device).put("acked", false))
            else check(read(c).trS("device") == device)
            requested.value = true
        }
    }
    /**
     * Incrementing the counter, for example from 4 to 5, gives collectors of OperatorStore.changes
     * a new value.
     */
    fun activationCompleted(c: Context) { file(c, REQUIRED).delete(); check(!activationRequired(c)); OperatorStore.changes.value += 1 }
    private fun clean(c: Context, keep: Set<String>) {
        MobileControlPolicy.cleanDirectory(c.noBackupFilesDir, keep.flatMap { names(it) }.toSet())
        MobileControlPolicy.cleanDirectory(c.cacheDir, emptySet())
    }
    fun finish(c: Context) {
        synchronized(lock) {
            if (!isPending(c)) return
            val o = read(c); o.trFields("device", "acked")
            val device = o.trS("device"); check(validDevice(device))
            // Steps: wipe before ack, acknowledge, record ack, wipe credentials and keys, require activation, drop journal
            MobileControlPolicy.complete(o.trB("acked"), { clean(c, credentials + settings + JOURNAL + REQUIRED) }, {
                // Pairs a device with a key, first from UserAccess and otherwise from the stored
                // postman token and its device.
                val expected = UserAccess.controlIdentity(c) ?: PostmanTokenStore(c).let { store -> store.load()?.let { store.device(it) to it } }
                check(expected != null && expected.first == device) { "Chybí klíč pro potvrzení deaktivace" }
                UserAccess.acknowledgeDeactivation(expected.second, device)
            }, { o.put("acked", true); write(c, o) }, {
                // Credentials are missing from the keep set, so they are deleted here.
                clean(c, settings + JOURNAL + REQUIRED)
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // Each alias is deleted only when present, then checked to be absent.
                listOf("hiai-evidence-user-access-v2", "hiai-evidence-postman-token-v1").forEach { if (ks.containsAlias(it)) ks.deleteEntry(it); check(!ks.containsAlias(it)) }
            }, { trAtomic(file(c, REQUIRED)) { it.write(byteArrayOf(1)) }; check(activationRequired(c)) },
                { file(c, JOURNAL).delete(); check(!isPending(c)) })
        }
    }
}
