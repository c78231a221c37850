/*
 * Maps each event type to its category, short label and vector path data, and lists the types that
 * belong to one category.
 */
package com.lorvino.evidence

object EventVisuals {
    /**
     * The when has no else, so a new enum entry fails to compile until it gets a mapping here; a
     * new EventVisual is built on every call.
     */
    fun of(event: EvidenceEventType): EventVisual = when (event) {
        EvidenceEventType.E01 -> EventVisual(
            EventGroup.LOGISTICS,
            "PŘÍJEM",
            "M3 21V8L12 3L21 8V21H3 M7 21V12H17V21 M12 6V10 M10 8L12 10L14 8"
        )
        EvidenceEventType.E02 -> EventVisual(
            EventGroup.LOGISTICS,
            "VÝDEJ",
            "M3 5H15V17H3Z M15 10H19L22 14V17H15 M8 17 A2 2 0 1 0 8 21 A2 2 0 1 0 8 17 M18 17 A2 2 0 1 0 18 21 A2 2 0 1 0 18 17"
        )
        EvidenceEventType.E03 -> EventVisual(
            EventGroup.LOGISTICS,
            "PŘEDÁNÍ",
            "M3 7L12 3L21 7V15L12 20L3 15Z M3 7L12 12L21 7 M12 12V20 M15 14L17 16L22 11"
        )
        EvidenceEventType.E04 -> EventVisual(
            EventGroup.LOGISTICS,
            "PŘEVZETÍ",
            "M3 11L12 15L21 11V19L12 23L3 19Z M12 15V23 M3 11L1 6L10 2L12 7L14 2L23 6L21 11 M12 7V12 M9 9L12 12L15 9"
        )
        EvidenceEventType.E05 -> EventVisual(
            EventGroup.CARE,
            "SERVIS",
            "M14 6L18 2L19 6L22 7L18 11L15 11L6 21L3 21L2 18L12 9L12 5L15 2L16 5"
        )
        EvidenceEventType.E06 -> EventVisual(
            EventGroup.CARE,
            "BTK",
            "M9 4H5V22H19V4H15 M9 2H15V6H9Z M8 13L11 16L16 10"
        )
        EvidenceEventType.E07 -> EventVisual(
            EventGroup.EVIDENCE,
            "INVENTURA",
            "M3 8V3H8 M16 3H21V8 M21 16V21H16 M8 21H3V16 M7 7V17 M10 7V17 M14 7V17 M17 7V17"
        )
        EvidenceEventType.E08 -> EventVisual(
            EventGroup.EVIDENCE,
            "VYŘAZENÍ",
            "M3 3H21V7H3Z M5 7V21H19V7 M9 11H15 M9 15L15 19 M15 15L9 19"
        )
        // E09 belongs to CARE although it is listed after the EVIDENCE types, so the groups are
        // not contiguous ranges.
        EvidenceEventType.E09 -> EventVisual(
            EventGroup.CARE,
            "DEZINFEKCE",
            "M8 3H15V7H8Z M15 4H19 M10 7V10 M6 11H16L18 21H4Z M21 2V2.2 M22 5V5.2 M21 8V8.2 M8 15H14"
        )
    }

    /**
     * Filters all entries and keeps enum order, so CARE gives E05, E06 and E09 and EVIDENCE gives
     * E07 and E08; a category with no types yields an empty list.
     */
    fun group(group: EventGroup): List<EvidenceEventType> =
        EvidenceEventType.entries.filter { of(it).group == group }
}
