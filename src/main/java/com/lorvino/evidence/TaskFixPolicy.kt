/*
 * Decides whether a task may close and builds its closing note; cancelled or complete tasks always
 * pass.
 */
package com.lorvino.evidence

object TaskFixPolicy {
    /**
     * Incomplete inventory tasks need a non-blank note; other incomplete tasks need confirmation
     * and a reason.
     */
    fun canFinish(inventory: Boolean, incomplete: Boolean, cancelled: Boolean, note: String, reason: String, confirmed: Boolean): Boolean = cancelled || !incomplete || (if (inventory) note.isNotBlank() else confirmed && reason.isNotBlank())
    fun closingNote(note: String, inventory: Boolean, incomplete: Boolean, cancelled: Boolean, incompleteReason: String?): String {
        if (cancelled || !incomplete) return note
        if (inventory) { check(note.isNotBlank()) { "Uveď důvod nedokončených nebo neověřených položek." }; return note }
        // Throws IllegalStateException if the trimmed reason is blank; a blank note is dropped
        // from the joined text.
        val why = incompleteReason?.trim().orEmpty(); check(why.isNotBlank()) { "Neúplný úkol: potvrď a uveď důvod nedokončení." }
        return listOf(note, "DŮVOD NEDOKONČENÍ: $why").filter(String::isNotBlank).joinToString("\n")
    }
    /**
     * Null or unlisted receipts fall back to the local-finish label.
     */
    fun finishedLabel(receipt: String?) = when (receipt) { "ACK-W" -> "UKONČENO – PŘEVZATO VE WIN"; "ACK-S" -> "UKONČENO – ČEKÁ NA WIN"; "NEPOTVRZENO" -> "UKONČENO – POTVRZENÍ NEOVĚŘENO"; else -> "UKONČENO LOKÁLNĚ" }
}
