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
    require(movement in setOf("UNKNOWN", "IN_WAREHOUSE", "OUTSIDE_WAREHOUSE", "AT_CUSTOMER", "IN_TRANSIT", "CONFLICT"))
    require(!active || !archived)
    require(hygieneReady != releaseBlocks.contains("HYGIENE_REQUIRED"))
    require(releaseBlocks.distinct().size == releaseBlocks.size)
    require(releaseBlocks.all { it in KNOWN_BLOCKS })
  }

  fun snapshotReasons(operation: String): List<String> {
    require(operation in MOVES)
    val movementOk = when (movement) {
      "UNKNOWN" -> operation == ""
      "IN_WAREHOUSE" -> operation == ""
      "IN_TRANSIT" -> operation == ""
      "OUTSIDE_WAREHOUSE" -> operation in setOf("", "")
      "AT_CUSTOMER" -> operation == ""
      else -> false
    }
    return buildList {
      if (!active) add("ASSET_INACTIVE")
      if (!movementOk) add("MOVEMENT_SEQUENCE")
      if (operation == "" || operation == "") {
        addAll(releaseBlocks)
      }
    }.distinct()
  }

  companion object {
    val MOVES = setOf("", "", "", "")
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
