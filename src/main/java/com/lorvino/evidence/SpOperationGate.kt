/*
 * Decides whether a movement record may be written, and throws SpBlocked with a Czech message when
 * it may not. requireMovement checks, in order, a fresh proof for this record, device activation,
 * operator profile, token device, cached history revisions and the production date. Then it
 * collects local events missing from the authoritative history. It replays them through
 * SpLocalPolicy and refuses on any reason that snapshotReasons reports. Returning normally means
 * the write is allowed.
 */
package com.lorvino.evidence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SpOperationGate {
    /**
     * Returns Nothing, so it can sit on the right of an elvis operator; every refusal leaves
     * through SpBlocked.
     */
    private fun stop(message:String):Nothing = throw SpBlocked(message)

    /**
     * Unknown reason codes are shown as they are.
     */
    fun label(reason:String):String = when(reason) {
        "EVIDENCE_CONFLICT" -> "Rozpor evidence."
        "MOVEMENT_SEQUENCE" -> "Nepovolená posloupnost pohybu. Nesrovnalost řeš inventurou."
        "ASSET_INACTIVE" -> "Majetek není aktivní."
        "HYGIENE_REQUIRED" -> "Chybí dezinfekce po příjmu."
        "BTK_OVERDUE" -> "BTK po termínu."
        "BTK_TERM_UNVERIFIED" -> "Neověřený termín BTK."
        "BTK_FAILED" -> "Nevyhovující BTK."
        "BTK_RESULT_UNVERIFIED" -> "Neověřený výsledek BTK."
        "SERVICE_OPEN" -> "Zadaný neuzavřený servis."
        "SERVICE_FAULT" -> "Neodstraněná servisní závada."
        "SERVICE_CONFLICT" -> "Rozpor výsledků servisu."
        "SERVICE_INCOMPLETE" -> "Servis bez doložené opravy."
        else -> reason
    }

    fun requireMovement(
        context: Context,
        db:SQLiteDatabase,
        record:EventWriteRecord,
        proof:SpMoveProof?
    ) {
        if (proof == null || proof.recordId != record.recordId) stop("Pohyb vyžaduje právě proveden\u00fd SYNC.")
        val proofAge = SystemClock.elapsedRealtime() - proof.elapsed
        // Age uses elapsedRealtime, which ignores wall-clock changes. The range is inclusive: an
        // elapsed value of 1000000 passes at 1025000 (25000 ms) but fails at 1031000. A negative
        // age, where the proof lies ahead of the clock, also fails.
        if (proofAge !in 0..30000) stop("Pohyb vyžaduje právě proveden\u00fd SYNC.")
        if (MobileDeactivation.isPending(context) || MobileDeactivation.activationRequired(context)) {
            stop("Zařízení není aktivní.")
        }
        val profile = OperatorStore(context).load() ?: stop("Chybí profil pracovníka.")
        val tokenStore = PostmanTokenStore(context)
        val token = tokenStore.load() ?: stop("Chybí přístupov\u00fd klíč.")
        // The token's device must still be the one the proof was made for.
        if (tokenStore.device(token) != proof.device) stop("Identita zařízení se změnila.")
        val identity = record.evidence.identity
        // A read failure and a missing entry give different messages: the catch covers exceptions,
        // the elvis covers null.
        val cached = try {
            AssetHistoryCache(context, profile, proof.device)
                .read(RegistryKey(identity.gtin, identity.serialNumber))
        } catch(_:Exception) { stop("Historie SP není ověřena.") }
                ?: stop("Chybí historie SP z WIN.")
        if (cached.info.version != 2L || cached.info.revision != proof.revision) {
            stop("Revize SP se změnila. Opakuj SYNC.")
        }
        // A missing metadata row gives null, which matches only a cached registryRevision that is
        // also null.
        val registryRevision = db.rawQuery(
            "SELECT revision FROM registry_metadata WHERE id=1",null
        ).use { if(it.moveToFirst()) it.getLong(0) else null }
        if (cached.info.registryRevision != registryRevision) {
            stop("Nesouhlasí revize registru a historie SP.")
        }
        val masterProduction = db.rawQuery(
            "SELECT production_date FROM master_registry WHERE gtin=? AND serial_number=?",
            arrayOf(identity.gtin,identity.serialNumber)).use {
            if(it.moveToFirst()) it.getString(0) else null
        }
        // An absent master row skips this comparison, but it decides which branch applies below.
        if (masterProduction != null && masterProduction != identity.productionDateIso) {
            stop("Rozpor data výroby.")
        }
        val asset = cached.asset
        val authoritativeIds = LinkedHashSet<String>()
        if (asset != null) {
            val history = asset.getJSONArray("history")
            for (index in 0 until history.length()) {
                authoritativeIds += history.getJSONObject(index).trS("record_id")
            }
        }
        val localPending = mutableListOf<SpPending>()
        db.rawQuery(
            "SELECT record_id,event_type,scanned_at_ms,event_note FROM evidence_records WHERE gtin=? AND serial_number=? AND event_type IN ('E01','E02','E03','E04','E05','E06','E08','E09') ORDER BY scanned_at_ms,record_id",
            arrayOf(identity.gtin,identity.serialNumber)).use { cursor ->
            while(cursor.moveToNext()) {
                // Rows already in the authoritative history and the record being written are left
                // out. What remains is local unconfirmed events, ordered by scan time and then
                // record id.
                if(cursor.getString(0) !in authoritativeIds &&
                    cursor.getString(0) != record.recordId
                ) {
                    localPending += SpPending(
                        cursor.getString(1),
                        cursor.getLong(2),
                        if(cursor.isNull(3)) null else cursor.getString(3)
                    )
                }
            }
        }
        val code = record.details.type.code
        // For an asset not in the history, only a first E01 passes. It must have no master entry
        // and no local move or E08 waiting.
        if (asset == null) {
            if (masterProduction != null) stop("Majetek chybí v historii SP.")
            if (code == "E01" && localPending.none {
                    it.code in SpSnapshot.MOVES || it.code == "E08"
                }) return
            stop("Neschválený majetek – pouze první příjem ke schválení.")
        }
        val guard = asset.getJSONObject("process_guard")
        if (masterProduction == null) stop("Majetek chybí v registru.")
        // An archived asset accepts only an E01, and only if no local move is pending; a pending
        // E08 does not block it here.
        if (guard.trB("archived")) {
            if (code == "E01" && localPending.none { it.code in SpSnapshot.MOVES }) return
            stop("Majetek v archivu – pouze žádost o obnovu příjmem.")
        }
        val movement = asset.getJSONObject("movement")
        val hygiene = asset.getJSONObject("hygiene")
        val authoritativeBlocks = guard.getJSONArray("release_blocks")
        val blocks = mutableSetOf<String>().apply {
            for (index in 0 until authoritativeBlocks.length()) add(authoritativeBlocks.getString(index))
        }
        val term = asset.getJSONObject("btk_term")
        val dueDate = term.trOptS("due_date")
        // yyyy-MM-dd strings compare in date order, so the string comparison works. A due date
        // equal to today's Prague date is not overdue.
        val pragueFormat = SimpleDateFormat("yyyy-MM-dd",Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("Europe/Prague") }
        val todayPrague = pragueFormat.format(Date())
        if (dueDate != null && dueDate < todayPrague) blocks += "BTK_OVERDUE"
        val localBase = SpSnapshot(
            movement.trS("status"),
            guard.trB("active"),
            false,
            guard.trB("hygiene_ready"),
            blocks.toList()
        )
        // Scan musí být novější než poslední pohyb ze SP i než místní nepotvrzené pohyby.
        val snapshotMovementAt = movement.trOptN("at_ms")
        // The scan must be strictly later than the last authoritative move; an equal timestamp is
        // refused.
        if (snapshotMovementAt != null &&
            record.evidence.scannedAtMillis <= snapshotMovementAt) {
            stop("Scan je starší než poslední pohyb. Proveď nový scan.")
        }
        // Any local event at or after the scan time is refused. This keeps the new movement after
        // everything SpLocalPolicy replays.
        if(localPending.any { it.at >= record.evidence.scannedAtMillis }) {
            stop("Rozpor času lokálního pohybu. Proveď nový scan.")
        }
        val current = SpLocalPolicy.apply(
            localBase,localPending,
            snapshotMovementAt,
            hygiene.trOptN("at_ms")
        ) ?: stop("Nevyhodnocený rozpor místních pohybů. Vyčkej na kontrolu WIN.")
        // All reasons are reported together, each through label, joined into one message.
        val reasons = current.snapshotReasons(code)
        if (reasons.isNotEmpty()) stop(reasons.joinToString(" ") { label(it) })
    }
}
