/*
 * Keeps the single operator profile of this installation as a JSON file in an AtomicFile, and
 * checks every change to it. Every operation takes the one companion lock, reads the current file
 * and checks that the requested change is allowed. It then writes through persist, which syncs the
 * file, reads it back to verify it and increments the shared changes counter. The on-disk schema
 * has three versions: 1 holds plain fields, 2 adds QR state (active flag and permission mask), and
 * 3 adds revisions and a photo hash. read accepts all three versions and persist picks the lowest
 * version that can hold the profile.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

internal class OperatorStore(context: Context) {
    /**
     * noBackupFilesDir keeps the profile and its instance id out of Android Auto Backup, so a
     * restored device does not inherit them.
     */
    private val atomicFile = AtomicFile(
        File(context.applicationContext.noBackupFilesDir, "operator-profile-v1.json")
    )

    /**
     * Public entry point; read is private and runs only with this lock held.
     */
    fun load(): OperatorProfile? = synchronized(lock) { read() }

    private fun read(): OperatorProfile? {
        val json = try {
            atomicFile.openRead().use {
                JSONObject(it.readBytes().toString(Charsets.UTF_8))
            }
        } catch (e: FileNotFoundException) {
            // No profile only when nothing is left on disk; otherwise the failure is rethrown.
            return atomicFile.baseFile.run {
                if (exists() || File("$path").exists() || File("$path.new").exists()) {
                    throw e
                }
                null
            }
        }
        // getInt throws JSONException when the key is missing, and any version outside 1..3 fails
        // the require.
        val version = json.getInt("schema_version")
        require(version in 1..3) { "Nepodporovaná verze profilu." }
        val fields = OperatorFields(
            operatorId = json.getString("operator_id"),
            firstName = json.getString("first_name"),
            lastName = json.getString("last_name"),
            phone = json.getString("phone"),
            email = json.getString("email")
        )
        val appInstanceId = json.getString("app_instance_id")
        // Version 1 files carry no QR state, so only the fields, the instance id and the revoke
        // flag are restored.
        val profile = if (version == 1) {
            OperatorProfile(
                fields = fields,
                appInstanceId = appInstanceId,
                accessRevoked = json.optBoolean("access_revoked", false)
            )
        } else {
            // get throws on a missing key, and as? Boolean rejects non-boolean values such as the
            // string "true".
            val active = json.get("active") as? Boolean
                ?: error("Neplatný stav pracovníka.")
            // An explicit JSON null maps to a null mask, and a value not parsed as Int fails.
            val mask = when (val raw = json.get("permissions_mask")) {
                JSONObject.NULL -> null
                is Int -> raw
                else -> error("Neplatná oprávnění pracovníka.")
            }
            // Revisions are read only for version 3, so a version 2 file yields null revisions.
            OperatorProfile(
                fields, appInstanceId, active, mask,
                profileRevision = if (version == 3) json.getLong("profile_revision") else null,
                permissionsRevision = if (version == 3) {
                    json.getLong("permissions_revision")
                } else null,
                masterPhotoHash = if (version == 3 && !json.isNull("master_photo_sha256")) {
                    json.getString("master_photo_sha256")
                } else null,
                accessRevoked = json.optBoolean("access_revoked", false)
            )
        }
        // Repeats the check in persist, so a file edited outside this class is rejected on load.
        require(profile.isValid) { "Uložený profil není platný." }
        return profile
    }

    /**
     * Manual edit path: it is refused once the profile is QR-configured, keeps the existing
     * instance id, and fixes the operator ID after the first save.
     */
    fun save(fields: OperatorFields): OperatorProfile = synchronized(lock) {
        val existing = read()
        check(existing?.qrConfigured != true) { "Profil je spravován pomocí QR z WIN." }
        val profile = OperatorValidation.prepare(fields, existing?.appInstanceId)
            .copy(accessRevoked = existing?.accessRevoked == true)
        if (existing != null) {
            check(profile.fields.operatorId == existing.fields.operatorId) {
                "NUMER ID nelze změnit."
            }
        }
        persist(profile)
    }

    /**
     * Allowed only while no SYNC revision exists, access is not revoked and the QR has no
     * activation key. A new instance UUID is created only on first setup.
     */
    internal fun importQr(settings: UserQrSettings): OperatorProfile = synchronized(lock) {
        val existing = read()
        check(existing?.profileRevision == null &&
            existing?.accessRevoked != true && settings.activationKey == null) {
            "Profil je spravován pomocí SYNC."
        }
        check(settings.matches(existing)) {
            "QR patří jinému pracovníkovi."
        }
        val profile = OperatorProfile(
            fields = settings.fields,
            appInstanceId = existing?.appInstanceId ?: UUID.randomUUID().toString(),
            qrActive = settings.active,
            permissionsMask = settings.permissionsMask
        )
        // An identical profile is returned without writing, so changes is not incremented.
        if (existing == profile) profile else persist(profile)
    }

    /**
     * The target instance must match the stored one, and the master data must belong to the same
     * operator.
     */
    internal fun applyMaster(master: MasterUser, instance: String): OperatorProfile =
        synchronized(lock) {
            val existing = read()
            check(master.settings.matches(existing) &&
                (existing == null || existing.appInstanceId == instance))
            check(existing?.accessRevoked != true) { "" }
            // Revisions may only move forward; an equal revision must carry identical data.
            existing?.profileRevision?.let { previousProfile ->
                check(master.profileRev >= previousProfile)
                // persist always writes both revisions together, so a stored profile revision
                // implies a permissions revision.
                check(master.permissionRev >= checkNotNull(existing.permissionsRevision))
                if (master.profileRev == previousProfile) {
                    check(
                        master.settings.fields == existing.fields &&
                            master.settings.active == existing.qrActive &&
                            master.photoHash == existing.masterPhotoHash
                    )
                }
                if (master.permissionRev == existing.permissionsRevision) {
                    check(master.settings.permissionsMask == existing.permissionsMask)
                }
            }
            val profile = OperatorProfile(
                fields = master.settings.fields,
                appInstanceId = instance,
                qrActive = master.settings.active,
                permissionsMask = master.settings.permissionsMask,
                profileRevision = master.profileRev,
                permissionsRevision = master.permissionRev,
                masterPhotoHash = master.photoHash
            )
            if (existing == profile) profile else persist(profile)
        }

    /**
     * Compare-and-set: access is revoked only if the stored profile still equals expected.
     * Otherwise the call does nothing and reports nothing.
     */
    internal fun revoke(expected: OperatorProfile) {
        synchronized(lock) {
            if (read() == expected && !expected.accessRevoked) {
                persist(expected.copy(accessRevoked = true))
            }
        }
    }

    private fun persist(profile: OperatorProfile): OperatorProfile {
        check(profile.isValid)
        val fields = profile.fields
        // The schema version follows the data present, mirroring the version branches in read.
        val json = JSONObject()
            .put(
                "schema_version",
                when {
                    profile.profileRevision != null -> 3
                    profile.qrConfigured -> 2
                    else -> 1
                }
            )
            .put("operator_id", fields.operatorId)
            .put("first_name", fields.firstName)
            .put("last_name", fields.lastName)
            .put("phone", fields.phone)
            .put("email", fields.email)
            .put("app_instance_id", profile.appInstanceId)
        // A null mask is written as JSON null, which read maps back to null.
        if (profile.qrConfigured) json.put("active", profile.qrActive).put(
            "permissions_mask",
            profile.permissionsMask ?: JSONObject.NULL
        )
        profile.profileRevision?.let {
            json
                .put("profile_revision", it)
                .put("permissions_revision", checkNotNull(profile.permissionsRevision))
                .put("master_photo_sha256", profile.masterPhotoHash ?: JSONObject.NULL)
        }
        // Written only when true; read treats a missing key as false.
        if (profile.accessRevoked) json.put("access_revoked", true)
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // fd.sync forces the bytes to disk before finishWrite commits. On error, failWrite
        // discards the partial write and the exception propagates.
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            output.fd.sync()
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
        atomicFile.finishWrite(output)
        // Round-trip check that what read parses equals the profile just written.
        check(read() == profile) { "Uložený profil se nepodařilo ověřit." }
        // Incremented only after a verified write. It runs under the lock, so the
        // read-modify-write on the value cannot race with another store call.
        changes.value += 1
        return profile
    }

    /**
     * action runs while the lock is held, so the profile cannot change during it. A long action
     * also blocks every other store operation.
     */
    internal fun <T> withPermission(
        operatorId: String,
        appInstanceId: String,
        event: EvidenceEventType,
        action: (OperatorProfile) -> T
    ): T = synchronized(lock) {
        val current = read() ?: error("Pracovník není nastaven.")
        check(
            current.fields.operatorId == operatorId &&
                current.appInstanceId == appInstanceId
        ) { "Identita pracovníka se změnila." }
        check(current.allows(event)) { "Operace ${event.code} není povolena." }
        action(current)
    }

    companion object {
        /**
         * Held in the companion so all store instances, which share one file through
         * applicationContext, use a single lock.
         */
        private val lock = Any()
        internal val changes = MutableStateFlow(0L)
    }
}
