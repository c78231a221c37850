/*
 * Accepts a GTIN and serial only when embedding them in a GS1 string parses back to the identical
 * pair.
 */
package com.lorvino.evidence

data class RegistryKey(val gtin: String, val serialNumber: String) {
    init {
        val result = Gs1Parser.parse("01${gtin}1125010121${serialNumber}")
        require(result is Gs1Parser.Result.Success &&
            result.identity.gtin == gtin && result.identity.serialNumber == serialNumber) {
            "Neplatný GTIN nebo SN registru."
        }
    }
}
