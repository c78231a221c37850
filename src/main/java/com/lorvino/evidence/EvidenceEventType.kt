/*
 * Fixed set of evidence event kinds, each with a Czech display label. The enum name doubles as the
 * stored code, and fromCode throws on an unknown code rather than returning null.
 */
package com.lorvino.evidence

enum class EvidenceEventType(val label: String) {
    E01("PŘÍJEM NA SKLAD"), E02("VÝDEJ ZE SKLADU"),
    E03("PŘEDÁNÍ ZÁKAZNÍKOVI"), E04("PŘEVZETÍ OD ZÁKAZNÍKA"),
    E05("SERVIS / OPRAVA"), E06("BTK"),
    E07("INVENTURA"), E08("VYŘAZENÍ"), E09("DEZINFEKCE");
    val isInventory: Boolean get() = this == E07
    val code: String get() = name
    companion object {
        fun fromCode(code: String): EvidenceEventType =
            values().firstOrNull { it.code == code } ?: throw IllegalArgumentException("Neznámý typ události: $code")
    }
}
