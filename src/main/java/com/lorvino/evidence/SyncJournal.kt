/*
 * Persists sync progress for one device in a JSON file: the record and session IDs already
 * confirmed, the time of the last success, and the packets still waiting to be sent. The
 * constructor loads and checks that file if it exists, and throws on any mismatch rather than
 * starting from a partial state. save rewrites the whole state, and confirm moves a delivered
 * packet's IDs into the confirmed sets, drops the packet and saves. Reads and writes take
 * syncSnapshotLock, so they do not interleave with other code that holds the same lock.
 */
package com.lorvino.evidence

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class SyncJournal(context: Context, private val device: String) {
  private val file = AtomicFile(File(context.noBackupFilesDir, "postman-journal-v1.json"))
  private val recordSet = mutableSetOf<String>()
  private val sessionSet = mutableSetOf<String>()
  private val pendingPackets = mutableListOf<SyncPacket>()
  var lastSuccess = 0L
  /**
   * records and sessions expose the sets read-only, but pending returns the live list, so a
   * caller's changes are written by the next save.
   */
  val records: Set<String> get() = recordSet
  val sessions: Set<String> get() = sessionSet
  val pending: MutableList<SyncPacket> get() = pendingPackets

  init {
    val raw = synchronized(syncSnapshotLock) { syncRead(file) }
    if (raw != null) {
      val root = JSONObject(raw.toString(Charsets.UTF_8))
      // A file from another format version or another device fails here with
      // IllegalStateException.
      check(root.getInt("version") == 1 && root.getString("device") == device)
      fun strings(array: JSONArray) = List(array.length()) {
        val value = array.getString(it)
        // Only the canonical lowercase form passes, because an uppercase UUID string does not
        // equal its own toString.
        check(UUID.fromString(value).toString() == value) { "Neplatná identita záznamu." }
        value
      }
      recordSet += strings(root.getJSONArray("records"))
      sessionSet += strings(root.getJSONArray("sessions"))
      lastSuccess = root.getLong("last_success")
      val pendingArray = root.getJSONArray("pending")
      repeat(pendingArray.length()) {
        val entry = pendingArray.getJSONObject(it)
        val packet = SyncPacket(
          entry.getString("id"),
          entry.getString("hash"),
          Base64.decode(entry.getString("zip"), Base64.NO_WRAP),
          strings(entry.getJSONArray("records")),
          strings(entry.getJSONArray("sessions"))
        )
        // The ID must be 32 lowercase hex characters and the payload must be between 1 and
        // 1,048,576 bytes.
        check(packet.id.matches(Regex("[0-9a-f]{32}")) && packet.bytes.size in 1..1_048_576)
        // The stored hash is recomputed from the decoded bytes and must match.
        check(syncSha(packet.bytes) == packet.hash)
        // Two pending packets with the same ID make loading fail.
        check(pendingPackets.none { it.id == packet.id })
        pendingPackets += packet
      }
    }
  }

  fun save() {
    // The pending JSON is built outside the lock, so only the file write is serialized.
    val pendingJson = JSONArray()
    pendingPackets.forEach {
      pendingJson.put(JSONObject()
        .put("id", it.id)
        .put("hash", it.hash)
        .put("zip", Base64.encodeToString(it.bytes, Base64.NO_WRAP))
        .put("records", JSONArray(it.records))
        .put("sessions", JSONArray(it.sessions)))
    }
    synchronized(syncSnapshotLock) {
      syncWrite(file, JSONObject()
        .put("version", 1)
        .put("device", device)
        .put("records", JSONArray(recordSet.sorted()))
        .put("sessions", JSONArray(sessionSet.sorted()))
        .put("last_success", lastSuccess)
        .put("pending", pendingJson)
        .toString()
        .toByteArray(Charsets.UTF_8))
    }
  }

  fun confirm(packet: SyncPacket) {
    recordSet += packet.records
    sessionSet += packet.sessions
    // Throws if the packet is not pending; otherwise the new state is written at once.
    check(pendingPackets.remove(packet))
    save()
  }
}
