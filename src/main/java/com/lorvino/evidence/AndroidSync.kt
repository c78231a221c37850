/*
 * Provides a hex SHA-256 helper plus AtomicFile read and write, where a write is fsynced, rolled
 * back on error and then read back to confirm the stored bytes.
 */
/*
 * Coordinates one-at-a-time synchronization of the evidence app with the postman service and
 * publishes its progress through a state flow. A single atomic flag is shared by activation, token
 * configuration and the background SYNC run, so only one of them proceeds at a time; a caller that
 * loses the flag either fails at once or polls every 100 ms. A SYNC run checks for a deactivation
 * hold, exchanges control commands, resumes user access, loads the token, refreshes profile and
 * tasks, uploads pending journal packets, applies the registry snapshot and then writes a final
 * status. Movement recording sits around a run: beforeMovement waits for a fresh successful SYNC
 * and afterMovement schedules another.
 */
package com.lorvino.evidence

import android.util.AtomicFile
import java.io.FileNotFoundException
import java.net.URL
import java.security.MessageDigest
import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

internal val syncSnapshotLock = Any()

fun syncSha(bytes: ByteArray): String {
    return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it.toInt() and 255)
    }
}

/**
 * The setting hiai.server (such as https://localhost:8443) replaces scheme, host and port of a
 * server URL; the path and the query stay.
 */
fun syncUrl(url: String): URL = URL(System.getProperty("hiai.server")?.let { it + URL(url).file } ?: url)

fun syncRead(file: AtomicFile): ByteArray? {
    return try {
        file.openRead().use { it.readBytes() }
    } catch (error: FileNotFoundException) {
        // A missing file means no data, but an existing file that cannot be opened is still an
        // error.
        if (file.baseFile.exists()) {
            throw error
        }

        null
    }
}

fun syncWrite(file: AtomicFile, bytes: ByteArray) {
    val stream = file.startWrite()

    try {
        stream.write(bytes)
        stream.fd.sync()
    } catch (error: Exception) {
        file.failWrite(stream)
        throw error
    }

    file.finishWrite(stream)

    check(syncRead(file)?.contentEquals(bytes) == true) {
        "Trvalý zápis nepotvrzen."
    }
}

object AndroidSync {
    /**
     * Held for the whole of activate, configure and each launched SYNC, and cleared in their
     * finally blocks, so a thrown error does not leave it set.
     */
    private val running = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later runs can still be
     * launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val state = MutableStateFlow(AndroidSyncStatus())

    /**
     * Throws IllegalStateException at once when a SYNC or another activation or configure holds
     * the flag, instead of waiting for it.
     */
    internal fun activate(context: Context, qr: UserQrSettings): OperatorProfile {
        check(running.compareAndSet(false, true)) { "Probíhá synchronizace." }
        try {
            check(!MobileDeactivation.isPending(context)) { "Probíhá deaktivace." }
            return UserAccess.activate(context.applicationContext, qr)
        } finally {
            running.set(false)
        }
    }

    fun configure(context: Context, token: String): String {
        check(running.compareAndSet(false, true)) { "Probíhá synchronizace." }
        try {
            check(!MobileDeactivation.isPending(context)) { "Probíhá deaktivace." }
            // Saving under syncSnapshotLock means recordSyncStatus and the token read in start
            // never see the token mid-save.
            return synchronized(syncSnapshotLock) {
                PostmanTokenStore(context.applicationContext).save(token)
            }
        } finally {
            running.set(false)
        }
    }

    /**
     * Derives one record's sync state from the stored journal; a missing or mid-replacement file,
     * a missing token or any thrown exception gives UNKNOWN instead of an error.
     */
    internal fun recordSyncStatus(context: Context, detail: EvidenceDetail): DetailSyncStatus = synchronized(syncSnapshotLock) {
        try {
            val app = context.applicationContext
            val tokenReady = stableFile(app, "postman-token-v1.bin")
            val profileReady = stableFile(app, "user-access-v2.bin")
            // Either a token file or a profile file is enough, but the journal file must always be
            // stable.
            if ((!tokenReady && !profileReady) || !stableFile(app, "postman-journal-v1.json")) return@synchronized DetailSyncStatus.UNKNOWN
            val store = PostmanTokenStore(app)
            val token = store.load() ?: return@synchronized DetailSyncStatus.UNKNOWN
            val device = store.device(token)
            val journal = SyncJournal(app, device)
            val id = detail.record.evidence.recordId
            // Counts every occurrence across all pending packets, so a record listed in two
            // packets gives 2.
            val pending = journal.pending.sumOf { packet -> packet.records.count { it == id } }
            DetailSyncStatus.resolve(detail.inventoryStatus, id in journal.records, pending)
        } catch (_: Exception) {
            DetailSyncStatus.UNKNOWN
        }
    }

    // A file counts as stable only when no backup or pending replacement exists beside it.
    private fun stableFile(context: Context, name: String): Boolean {
        val file = File(context.noBackupFilesDir, name)
        // For example, postman-token-v1.bin is not stable while postman-token-v1.bin.new exists
        // beside it.
        return file.isFile && !File("${file.path}.bak").exists() && !File("${file.path}.new").exists()
    }

    // Waits for a fresh successful SYNC before a movement may be stored.
    suspend fun beforeMovement(context: Context, record: EventWriteRecord): SpMoveProof {
        // The 120 s bound covers both waiting for the flag and the run itself; on timeout the
        // block yields null and the final line throws.
        val proof = withTimeoutOrNull(120_000) {
            var generation: Long
            while (true) {
                while (running.get()) delay(100)
                // The generation is read just before the start attempt that wins, so a larger
                // generation afterwards must come from this run.
                generation = TaskTransfer.state.value.generation
                if (start(context)) break
            }
            // The launched run keeps the flag until its finally block, so this loop waits for that
            // run to finish.
            while (running.get()) delay(100)
            val sync = state.value
            val tasks = TaskTransfer.state.value
            val history = tasks.historyInfo
            // The generation check ensures the task history comes from this SYNC run,
            // not from an earlier one.
            if (!sync.message.startsWith("SYNC OK") || sync.device == null || tasks.generation <= generation || history == null || history.version != 2L) {
                throw SpBlocked("Nutný úspěšný SYNC s aktuální historií SP z WIN.")
            }
            // The proof binds the record to the device, the history revision and the
            // elapsed-realtime clock at confirmation.
            SpMoveProof(record.recordId, sync.device, history.revision, SystemClock.elapsedRealtime())
        }
        return proof ?: throw SpBlocked("SYNC nedokončen – pohyb nebyl uložen.")
    }

    // Starts a SYNC in the background, retrying until no other run is active.
    fun afterMovement(context: Context) {
        val app = context.applicationContext
        scope.launch {
            // Runs in the process-wide scope, so polling continues after the caller has gone.
            while (!start(app)) delay(100)
        }
    }

    // Runs the SYNC in the process-wide scope. Returns false if one is already running.
    fun start(context: Context): Boolean {
        // Only the caller that wins the flag launches a run; the launched coroutine releases it in
        // its finally block on every return path.
        if (!running.compareAndSet(false, true)) return false
        val app = context.applicationContext
        // Set before launching so observers see the run as active at once.
        state.value = state.value.copy(busy = true, message = "SYNCHRONIZACE…", taskMessage = "ÚKOLY – synchronizace…")
        scope.launch {
            // Becomes true once a control exchange succeeded; used later to tell a data-only 503
            // from a full failure.
            var sameBearerControl = false
            try {
            // Never activate or resume a profile behind a deactivation hold.
            if (MobileDeactivation.isPending(app)) {
                MobileDeactivation.requested.value = true
                return@launch
            }
            val storedTokens = PostmanTokenStore(app)
            val postTokenIdentity = syncIdentity(app, storedTokens)
            // A control command that begins deactivation ends the run here; the finally block
            // still clears the flag.
            postTokenIdentity?.let { if (!syncControl(app, it)) return@launch else sameBearerControl = true }
            UserAccess.resume(app)
            val postResumeIdentity = syncIdentity(app, storedTokens)
            // Resuming user access may change the identity, so a new one gets its own control
            // exchange.
            if (postResumeIdentity != null && postResumeIdentity != postTokenIdentity) {
                if (!syncControl(app, postResumeIdentity)) return@launch
                sameBearerControl = true
            }
            // Mark a required activation as completed once a user token exists.
            if (MobileDeactivation.activationRequired(app) && UserAccess.token(app) != null) {
                MobileDeactivation.activationCompleted(app)
            }
            val token = synchronized(syncSnapshotLock) { storedTokens.load() }
            if (token == null) {
                state.value = state.value.copy(busy = false, message = "SYNC – nastav přístupový klíč.", taskMessage = "ÚKOLY NEPOTVRZENY – chybí klíč")
                return@launch
            }
            val device = storedTokens.device(token)
            val journal = SyncJournal(app, device)
            val client = AndroidPostman(token)
            // Replaces the status wholesale, taking last success, pending count and device from
            // this journal.
            state.value = AndroidSyncStatus(busy = true, message = "SYNCHRONIZACE…", lastSuccess = journal.lastSuccess, pending = journal.pending.size, device = device, taskMessage = "ÚKOLY – synchronizace…")
            val profileMessage = try {
                UserProfileSync.refresh(app, token, device)
                UserProfileSync.status.value
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                "PROFIL NEPOTVRZEN – ověř SYNC"
            }
            val taskMessage = try {
                client.tasks(app, device)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                "ÚKOLY NEPOTVRZENY – chyba příjmu"
            }
            state.value = state.value.copy(taskMessage = "$taskMessage | $profileMessage")
            // Outbox records join the journal before the upload loop, so the pending count
            // includes them.
            EvidenceOutbox.enqueue(app, journal)
            state.value = state.value.copy(pending = journal.pending.size)
            for (packet in journal.pending.toList()) {
                // A packet is uploaded only when not already acknowledged and confirmed only if a
                // second check succeeds; otherwise it stays pending for the next run.
                if (!client.acknowledged(packet)) client.upload(packet)
                if (client.acknowledged(packet)) journal.confirm(packet)
                state.value = state.value.copy(pending = journal.pending.size)
            }
            val registry = client.registry(app)
            val deferred = registry?.let {
                try {
                    RegistrySnapshotStore(app).apply(it)
                    false
                } catch (error: IllegalStateException) {
                    // An open inventory defers the registry snapshot; the last success
                    // time is then left unchanged.
                    if (error.message == "Nejdříve dokonči otevřenou inventuru.") true else throw error
                }
            } == true
            // The last success time advances when the registry was applied or none was returned.
            if (!deferred) {
                journal.lastSuccess = System.currentTimeMillis()
                journal.save()
            }
            // Deferral outranks pending packets and those outrank an empty registry; only the
            // non-deferred outcomes start with SYNC OK, which beforeMovement requires.
            val message = when {
                deferred -> "SYNC – registr odložen do ukončení inventury"
                journal.pending.isNotEmpty() -> "SYNC OK – čeká na ACK-W"
                registry == null -> "SYNC OK – registr zatím prázdný"
                else -> "SYNC OK"
            }
            state.value = AndroidSyncStatus(
                busy = false,
                message = message,
                lastSuccess = journal.lastSuccess,
                pending = journal.pending.size,
                device = device,
                taskMessage = "$taskMessage | $profileMessage",
            )
            } catch (error: Exception) {
                // Only the exact message POSTMAN HTTP 503 after a successful control exchange is
                // reported as control success with data on hold.
                val message = if (sameBearerControl && error.message == "POSTMAN HTTP 503") {
                    "ŘÍDICÍ SYNC OK – DATOVÝ SYNC HOLD (503)"
                } else {
                    "SYNC NEPOTVRZEN – ${error.message ?: "chyba spojení"}"
                }
                state.value = state.value.copy(busy = false, message = message)
            } finally {
                // A task message still showing progress is marked as unfinished.
                val taskMessage = if (state.value.taskMessage == "ÚKOLY – synchronizace…") {
                    "ÚKOLY NEPOTVRZENY – synchronizace nedokončena"
                } else {
                    state.value.taskMessage
                }
                // The flag is cleared only after the final state is written, so a waiter in
                // beforeMovement reads the finished status.
                state.value = state.value.copy(busy = false, taskMessage = taskMessage)
                running.set(false)
            }
        }
        return true
    }

    // Prefers the control identity of the user access, else the stored postman
    // token paired with its device.
    private fun syncIdentity(context: Context, store: PostmanTokenStore): Pair<String, String>? {
        // The pair holds the device first and the token second, which is why syncControl passes
        // them in swapped order.
        UserAccess.controlIdentity(context)?.let { return it }
        return store.load()?.let { store.device(it) to it }
    }

    // Returns false when a control command started a deactivation.
    private fun syncControl(context: Context, identity: Pair<String, String>): Boolean {
        val command = UserAccess.controlCommand(identity.second, identity.first) ?: return true
        MobileDeactivation.begin(context, command)
        // Replaces the whole status rather than copying it, dropping the device and counts of the
        // previous run.
        state.value = AndroidSyncStatus(
            message = "DEAKTIVACE – mažu původní rodinu",
        )
        return false
    }

}
