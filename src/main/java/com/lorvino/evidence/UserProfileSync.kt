/*
 * Pulls the operator's master profile into local storage, then reconciles the operator photo
 * between this install and the server. refresh fetches the master, revokes the local profile on
 * HTTP 401, applies the master and only then runs the photo step. The photo step keeps a state
 * file with the last agreed revision and hash and at most one pending proposal. It settles that
 * proposal first, then either adopts the master photo or proposes the local one. The outcome is
 * published in status, and photoGeneration counts finished photo attempts.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.Base64

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

object UserProfileSync {
    val status = MutableStateFlow("PROFIL – čeká na SYNC")
    /**
     * Raised after every photo attempt, whether it succeeded or threw.
     */
    val photoGeneration = MutableStateFlow(0L)

    fun refresh(context: Context, token: String, device: String) {
        // With no stored profile, nothing runs and status keeps its value.
        val profile = OperatorStore(context).load() ?: return
        val master = try {
            fetchMasterUser(token, profile.fields.operatorId)
        } catch (error: UserHttpError) {
            // Only a 401 revokes the stored profile, and every error is still rethrown.
            if (error.code == 401) OperatorStore(context).revoke(profile)
            throw error
        }
        val updated = OperatorStore(context).applyMaster(master, profile.appInstanceId)
        try {
            status.value = photo(context, updated, master, token, device)
        } finally {
            photoGeneration.value += 1
        }
    }

    private fun photo(
        context: Context,
        profile: OperatorProfile,
        master: MasterUser,
        token: String,
        device: String,
    ): String {
        val identity = PhotoIdentity.from(profile)
        val photoStore = OperatorPhotoStore(context)
        // Naming the file by device and appInstanceId keeps separate sync state for each device
        // and install pair.
        val file = noBackupFile(context, "user-photo-$device-${identity.appInstanceId}.json")
        val state = readJsonFile(file) ?: JSONObject()
            .put("base_revision", 0L)
            .put("base_hash", JSONObject.NULL)
            .put("pending", JSONObject.NULL)
        state.trFields("base_revision", "base_hash", "pending")
        val pending = state.optJSONObject("pending")
        if (pending != null) {
            val proposalId = pending.trS("proposal_id")
            check(trUuid(proposalId) && pending.trS("operator_id") == identity.operatorId)
            val receipt = try {
                apiRequest("user_photo_ack_get&proposal_id=$proposalId", token)
            } catch (error: UserHttpError) {
                if (error.code != 404) throw error
                null
            }
            // There is no receipt yet, so the same pending proposal is resent and must come back
            // with its proposal_id. The state file is left unchanged.
            if (receipt == null) {
                val response = apiRequest("user_photo_put", token, pending, false)
                response.trFields("status", "proposal_id")
                check(response.trS("proposal_id") == proposalId &&
                    response.trS("status") in setOf("STORED", "UNCHANGED"))
                return "PROFIL OK | FOTO ČEKÁ NA WIN"
            }
            receipt.trFields("proposal_id", "operator_id", "status", "sha256")
            // The receipt hash covers the device and the proposal with sorted keys
            val sortedProposal = JSONObject()
            // Android's JSONObject keeps insertion order, so inserting the keys sorted makes
            // toString emit them alphabetically.
            pending.keys().asSequence().sorted().forEach { key -> sortedProposal.put(key, pending.get(key)) }
            val envelope = JSONObject()
                .put("device", device)
                .put("proposal", sortedProposal)
            val expectedReceiptHash = syncSha(
                envelope.toString().replace("\\/", "/").toByteArray(Charsets.UTF_8))
            check(receipt.trS("proposal_id") == proposalId &&
                receipt.trS("operator_id") == identity.operatorId &&
                receipt.trS("sha256") == expectedReceiptHash)
            // On conflict the pending proposal stays saved, so the next refresh asks for the
            // receipt again.
            if (receipt.trS("status") == "CONFLICT") {
                return "PROFIL OK | FOTO KONFLIKT – zachováno"
            }
            check(receipt.trS("status") == "APPLIED")
            // The proposal was applied, but this master does not yet carry the proposed photo.
            // Pending stays until a later revision does.
            if (master.photoHash != pending.trOptS("photo_sha256")) {
                return "PROFIL OK | FOTO – čeká na odpovídající revizi WIN"
            }
            state.put("pending", JSONObject.NULL)
            state.put("base_revision", master.profileRev)
                .put("base_hash", master.photoHash ?: JSONObject.NULL)
            saveJsonFile(file, state)
        }

        val local = photoStore.load(identity)
        // This also matches when neither side has a photo; the base then just moves to the master
        // revision.
        if (local?.sha256 == master.photoHash) {
            state.put("base_revision", master.profileRev)
                .put("base_hash", master.photoHash ?: JSONObject.NULL)
            saveJsonFile(file, state)
            return "PROFIL OK | FOTO OK"
        }

        val baseRevision = state.trN("base_revision")
        val baseHash = state.trOptS("base_hash")
        // A first run with no local photo seeds from the master. After a sync at revision 5 with
        // hash H, a local photo still hashed H is replaced by the master's photo.
        val initialSeed = baseRevision == 0L && local == null
        if (initialSeed || (baseRevision > 0 && local?.sha256 == baseHash)) {
            photoStore.change(identity, local?.revision, master.jpeg)
            state.put("base_revision", master.profileRev)
                .put("base_hash", master.photoHash ?: JSONObject.NULL)
            saveJsonFile(file, state)
            return "PROFIL OK | FOTO OK"
        }
        // On a first sync where both sides hold different photos, nothing is sent and the state
        // stays at revision 0.
        if (baseRevision == 0L && master.photoHash != null) {
            return "PROFIL OK | FOTO KONFLIKT – první SYNC"
        }

        // On a first sync the proposal is based on the master's current revision and hash,
        // otherwise on the last agreed base. With no local photo, both photo fields are null.
        val proposal = JSONObject()
            .put("type", "HIAI_USER_PHOTO")
            .put("version", 1)
            .put("proposal_id", UUID.randomUUID().toString())
            .put("operator_id", identity.operatorId)
            .put("base_profile_revision", if (baseRevision == 0L) master.profileRev else baseRevision)
            .put("base_photo_sha256", when {
                baseRevision == 0L -> master.photoHash ?: JSONObject.NULL
                else -> baseHash ?: JSONObject.NULL
            })
            .put("photo_base64", local?.jpegBytes()?.let {
                Base64.encodeToString(it, Base64.NO_WRAP)
            } ?: JSONObject.NULL)
            .put("photo_sha256", local?.sha256 ?: JSONObject.NULL)
        // The proposal is persisted before sending so it can be resent after a failure
        state.put("pending", proposal)
        saveJsonFile(file, state)
        // Sent with hashed false, so no reply hash header is needed. The proposal stays pending
        // until a receipt is found.
        val sent = apiRequest("user_photo_put", token, proposal, false)
        check(sent.trS("proposal_id") == proposal.trS("proposal_id") &&
            sent.trS("status") in setOf("STORED", "UNCHANGED"))
        return "PROFIL OK | FOTO ČEKÁ NA WIN"
    }

}
