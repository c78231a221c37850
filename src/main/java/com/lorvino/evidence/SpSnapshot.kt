/*
 * Describes an asset's state as a snapshot whose fields are checked together when it is built, and
 * turns that state into the list of reasons that block one of four movement operations. A snapshot
 * is immutable, so each call to snapshotReasons reads the same checked state.
 */
package com.lorvino.evidence

/** Minimalni read model stavu aktiva. */
internal data class SpSnapshot(
  val movement: String,
  val active: Boolean,
  val archived: Boolean,
  val hygieneReady: Boolean,
  val releaseBlocks: List<String>
) {
  init {
    // Construction throws IllegalArgumentException unless movement is a known value, active and
    // archived are not both true, hygieneReady is true exactly when HYGIENE_REQUIRED is absent,
    // and the blocks are known and unique.
    require(movement in setOf("UNKNOWN", "IN_WAREHOUSE", "OUTSIDE_WAREHOUSE", "AT_CUSTOMER", "IN_TRANSIT", "CONFLICT"))
    require(!active || !archived)
    require(hygieneReady != releaseBlocks.contains("HYGIENE_REQUIRED"))
    require(releaseBlocks.distinct().size == releaseBlocks.size)
    require(releaseBlocks.all { it in KNOWN_BLOCKS })
  }

  /**
   * Returns an empty list when the operation may proceed; for example, an inactive
   * OUTSIDE_WAREHOUSE snapshot asked about E02 yields ASSET_INACTIVE, MOVEMENT_SEQUENCE and then
   * every release block.
   */
  fun snapshotReasons(operation: String): List<String> {
    require(operation in MOVES)
    // Each movement allows only the listed operations, and CONFLICT allows none.
    val movementOk = when (movement) {
      "UNKNOWN" -> operation == "E01"
      "IN_WAREHOUSE" -> operation == "E02"
      "IN_TRANSIT" -> operation == "E01"
      "OUTSIDE_WAREHOUSE" -> operation in setOf("E03", "E01")
      "AT_CUSTOMER" -> operation == "E04"
      else -> false
    }
    return buildList {
      if (!active) add("ASSET_INACTIVE")
      if (!movementOk) add("MOVEMENT_SEQUENCE")
      // Release blocks matter only for E02 and E03, so E01 and E04 ignore them.
      if (operation == "E02" || operation == "E03") {
        addAll(releaseBlocks)
      }
    }.distinct()
  }

  companion object {
    val MOVES = setOf("E01", "E02", "E03", "E04")
    val KNOWN_BLOCKS = setOf(
      "HYGIENE_REQUIRED",
      "BTK_OVERDUE",
      "BTK_TERM_UNVERIFIED",
      "BTK_RESULT_UNVERIFIED",
      "BTK_FAILED",
      "SERVICE_OPEN",
      "SERVICE_INCOMPLETE",
      "SERVICE_FAULT",
      "SERVICE_CONFLICT",
      "EVIDENCE_CONFLICT"
    )
  }
}
