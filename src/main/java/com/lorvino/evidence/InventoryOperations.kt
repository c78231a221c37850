/*
 * Keeps one inventory session per app instance in the inventory_sessions table and writes each
 * scanned item as an E07 row in evidence_records. A caller begins with start or resume, fixes the
 * session location once with setLocation, then calls scan, saveNote and finally finish. Each
 * public method runs inside db.transaction, reloads the session row and checks that the operator
 * owns it. After every write the row is read back and compared with what was written, and every
 * call returns the session with its scanned serials.
 */
package com.lorvino.evidence

import java.util.UUID

internal object InventoryOperations {
    private fun query(db: InventoryConnection, sql: String, vararg args: String) =
        db.query(sql, args.toList())

    /**
     * Expects the 15 columns in the order of the SELECT in read. A null location_status means no
     * location yet, so columns 9 to 14 must all be null. ACQUIRED reads them as coordinates,
     * accuracy, time, provider and a 1/0 permission flag. Any other status must be a
     * LocationStatus name and also leaves those columns null.
     */
    private fun decode(row: List<Any?>): InventorySession {
        check(row.size == 15)
        val location = when (val status = row[8] as String?) {
            null -> row.drop(9).forEach { check(it == null) }.let { null }
            "ACQUIRED" -> EvidenceLocation.Acquired(
                row[9] as Double, row[10] as Double, (row[11] as Double).toFloat(),
                row[12] as Long, row[13] as String, (row[14] as Long) == 1L
            )
            else -> {
                row.drop(9).forEach { check(it == null) }
                EvidenceLocation.Unavailable(LocationStatus.valueOf(status))
            }
        }
        return InventorySession(
            row[0] as String, row[1] as String, row[2] as String, row[3] as Long,
            row[4] as Long?, InventoryStatus.valueOf(row[5] as String), row[6] as Long,
            row[7] as String?, location
        )
    }

    /**
     * single() throws when the id matches no row or more than one, so an unknown session id fails
     * here.
     */
    private fun read(db: InventoryConnection, id: String) = decode(query(
        db,
        "SELECT inventory_session_id, operator_id, app_instance_id, started_at_ms, finished_at_ms, inventory_status, registry_revision, inventory_note, location_status, latitude, longitude, accuracy_m, location_at_ms, location_provider, precise_permission FROM inventory_sessions WHERE inventory_session_id = ?",
        id
    ).single())

    /**
     * Both the operator id and the app instance id must match, so the same operator on another
     * instance is refused too.
     */
    private fun owner(s: InventorySession, operator: OperatorProfile) = check(
        s.operatorId == operator.fields.operatorId && s.appInstanceId == operator.appInstanceId
    ) { "Rozpracovaná inventura patří jinému pracovníkovi." }

    /**
     * Returns the serials of this session's E07 records in scan order, with record_id as the
     * tie-break when two scans share a timestamp.
     */
    private fun progress(db: InventoryConnection, s: InventorySession) =
        InventoryProgress(s, query(db,
            "SELECT serial_number FROM evidence_records WHERE inventory_session_id = ? AND event_type = 'E07' ORDER BY scanned_at_ms, record_id",
            s.sessionId).map { it.single() as String })

    /**
     * Looks only at OPEN sessions of this app instance. Two open rows stop the call, and an open
     * row owned by another operator throws in owner instead of returning null.
     */
    private fun openSession(db: InventoryConnection, operator: OperatorProfile): InventorySession? {
        val rows = query(db,
            "SELECT inventory_session_id, operator_id, app_instance_id, started_at_ms, finished_at_ms, inventory_status, registry_revision, inventory_note, location_status, latitude, longitude, accuracy_m, location_at_ms, location_provider, precise_permission FROM inventory_sessions WHERE app_instance_id = ? AND inventory_status = 'OPEN'",
            operator.appInstanceId)
        check(rows.size <= 1) { "Více otevřených inventur." }
        return rows.firstOrNull()?.let { decode(it) }?.also { owner(it, operator) }
    }

    /**
     * Returns null when this app instance has no open session.
     */
    fun resume(db: InventoryConnection, operator: OperatorProfile) = db.transaction {
        openSession(db, operator)?.let { progress(db, it) }
    }

    /**
     * Calling start while a session is open returns that session's progress, so no second OPEN row
     * is created.
     */
    fun start(db: InventoryConnection, operator: OperatorProfile, now: Long) = db.transaction {
        openSession(db, operator)?.let { return@transaction progress(db, it) }
        // The registry revision read here is pinned to the session, and scan later refuses to save
        // while the registry is on another revision.
        val ready = RegistryRead.status(db) as? RegistryReadResult.Ready
            ?: error("Registr není připraven nebo jej nelze přečíst.")
        val session = InventorySession(
            UUID.randomUUID().toString(), operator.fields.operatorId, operator.appInstanceId,
            now, null, InventoryStatus.OPEN, ready.metadata.revision
        )
        db.execute(
            "INSERT INTO inventory_sessions (inventory_session_id,operator_id,app_instance_id,started_at_ms,inventory_status,registry_revision) VALUES (?,?,?,?,?,?)",
            listOf(session.sessionId, session.operatorId, session.appInstanceId,
                session.startedAtMillis, session.status.name, session.registryRevision)
        )
        // Confirms that the inserted row decodes back to an equal session.
        check(read(db, session.sessionId) == session)
        progress(db, session)
    }

    // Coordinates of -0.0 are stored as 0.0 so written and read-back values compare equal.
    private fun locationValues(loc: EvidenceLocation): List<Any?> = when (loc) {
        is EvidenceLocation.Acquired -> listOf(
            "ACQUIRED", if (loc.latitude == 0.0) 0.0 else loc.latitude,
            if (loc.longitude == 0.0) 0.0 else loc.longitude,
            loc.accuracyMeters.toDouble(), loc.timestampMillis, loc.provider,
            if (loc.precisePermission) 1L else 0L
        )
        is EvidenceLocation.Unavailable -> listOf(loc.reason.name, null, null, null, null, null, null)
    }

    /**
     * Only the first location is stored. Once a location is set, later calls leave it unchanged
     * and just return the current progress.
     */
    fun setLocation(
        db: InventoryConnection,
        operator: OperatorProfile,
        id: String,
        loc: EvidenceLocation,
    ) = db.transaction {
        val session = read(db, id)
        owner(session, operator)
        check(session.status == InventoryStatus.OPEN)
        if (session.location == null) {
            db.execute(
                "UPDATE inventory_sessions SET location_status=?, latitude=?, longitude=?, accuracy_m=?, location_at_ms=?, location_provider=?, precise_permission=? WHERE inventory_session_id=?",
                locationValues(loc) + id
            )
            // Compares through locationValues so that the accuracy, which is stored as a double
            // and read back as a float, is checked in the same form as it was written.
            val stored = checkNotNull(read(db, id).location)
            check(locationValues(stored) == locationValues(loc))
        }
        progress(db, read(db, id))
    }

    /**
     * Every outcome except a failed check is returned as a receipt with a status. Only SAVED
     * writes a record, and every receipt carries the session's progress.
     */
    fun scan(
        db: InventoryConnection,
        operator: OperatorProfile,
        id: String,
        input: InventoryCapture,
        note: String?,
    ) = db.transaction {
        val session = read(db, id)
        owner(session, operator)
        check(session.status == InventoryStatus.OPEN)
        // A scan cannot be saved until setLocation has stored a location, and that location is
        // copied into each record.
        val location = session.location ?: error("Poloha inventury ještě není uzavřena.")
        val ready = when (val registry = RegistryRead.status(db)) {
            is RegistryReadResult.Ready -> registry
            RegistryReadResult.NotReady ->
                return@transaction receipt(db, session, InventoryScanStatus.NOT_READY)
            is RegistryReadResult.Error ->
                return@transaction receipt(db, session, InventoryScanStatus.ERROR)
        }
        // For example, a session started on revision 5 while the registry is now on revision 6
        // gets NOT_READY rather than a save against the changed registry.
        if (ready.metadata.revision != session.registryRevision)
            return@transaction receipt(db, session, InventoryScanStatus.NOT_READY)

        // The lookup runs on this same connection, so the item is checked inside the current
        // transaction.
        val live = InventoryLiveCheck.verify(input.raw) { RegistryRead.lookup(db, it) }
        val identity = live.identity
        when (live.status) {
            InventoryLiveStatus.FOUND -> Unit
            InventoryLiveStatus.INVALID ->
                return@transaction receipt(db, session, InventoryScanStatus.INVALID, identity?.serialNumber)
            InventoryLiveStatus.NOT_FOUND ->
                return@transaction receipt(db, session, InventoryScanStatus.NOT_FOUND, identity?.serialNumber)
            InventoryLiveStatus.NOT_READY ->
                return@transaction receipt(db, session, InventoryScanStatus.NOT_READY, identity?.serialNumber)
            else ->
                return@transaction receipt(db, session, InventoryScanStatus.ERROR, identity?.serialNumber)
        }
        // Only the FOUND branch reaches this line, and it relies on the live check having returned
        // an identity.
        checkNotNull(identity)

        // A duplicate means the same gtin and serial pair already in this session. The same serial
        // under another gtin still counts as a new item.
        val duplicate = query(
            db, "SELECT record_id FROM evidence_records WHERE inventory_session_id=? AND gtin=? AND serial_number=?",
            id, identity.gtin, identity.serialNumber
        ).isNotEmpty()
        if (duplicate) return@transaction receipt(db, session, InventoryScanStatus.DUPLICATE, identity.serialNumber)

        val record = EventWriteRecord(
            EvidenceRecord.create(identity, input.hex, input.time, input.zone, operator, location),
            EventDetails(EvidenceEventType.E07, note?.takeUnless(String::isBlank))
        )
        // Adds the session id column to the shared event columns so that progress can find the
        // record by session.
        val columns = EventWrite.columns + "inventory_session_id"
        val values = EventWrite.values(record) + id
        db.execute(
            "INSERT INTO evidence_records (${columns.joinToString(",")}) VALUES (${columns.joinToString(",") { "?" }})",
            values
        )
        // Reads the new row back by record id and requires every column value to equal what was
        // written.
        check(query(db, "SELECT ${columns.joinToString(",")} FROM evidence_records WHERE record_id=?",
            record.recordId).single() == values) { "Kontrola zápisu E07 selhala." }
        receipt(db, session, InventoryScanStatus.SAVED, identity.serialNumber)
    }

    private fun receipt(
        connection: InventoryConnection,
        session: InventorySession,
        status: InventoryScanStatus,
        serial: String? = null,
    ) = InventoryScanReceipt(status, serial, progress(connection, session))

    /**
     * A blank note is stored as null, which clears any earlier note.
     */
    fun saveNote(db: InventoryConnection, operator: OperatorProfile, id: String, note: String) =
        db.transaction {
            val session = read(db, id)
            owner(session, operator)
            check(session.status == InventoryStatus.OPEN)
            val value = note.takeUnless(String::isBlank)
            db.execute("UPDATE inventory_sessions SET inventory_note=? WHERE inventory_session_id=?", listOf(value, id))
            val updated = read(db, id)
            check(updated.note == value)
            progress(db, updated)
        }

    fun finish(
        db: InventoryConnection,
        operator: OperatorProfile,
        id: String,
        now: Long,
        note: String,
    ) = db.transaction {
        // The session must belong to the operator even when it is already finished.
        val session = read(db, id)
        owner(session, operator)
        // Finishing twice has no effect and returns the existing state unchanged.
        if (session.status == InventoryStatus.FINISHED) return@transaction progress(db, session)
        // The note passed here replaces the stored one, and a blank note clears it.
        val value = note.takeUnless(String::isBlank)
        // Keeps the finish time from falling before the start. For example, now=1000 with a start
        // of 1500 stores 1500.
        val finished = maxOf(now, session.startedAtMillis)
        db.execute(
            "UPDATE inventory_sessions SET inventory_status='FINISHED',finished_at_ms=?,inventory_note=? WHERE inventory_session_id=?",
            listOf(finished, value, id)
        )
        val updated = read(db, id)
        check(updated.status == InventoryStatus.FINISHED && updated.finishedAtMillis == finished && updated.note == value)
        progress(db, updated)
    }
}
