/*
 * One bed of the master registry: its key, its production date as ISO text and the optional asset
 * id and product name. The date is accepted only when GS1 AI 11 gives back the same ISO text, so
 * it is a real calendar day from 2000 to 2099 written as YYYY-MM-DD.
 */
package com.lorvino.evidence

data class RegistryAsset(
    val key: RegistryKey,
    val productionDateIso: String,
    val assetId: String? = null,
    val productName: String? = null
) {
    init {
        val result = Gs1Parser.parse("01${key.gtin}11${productionDateIso.drop(2).replace("-", "")}21${key.serialNumber}")
        require(result is Gs1Parser.Result.Success && result.identity.productionDateIso == productionDateIso) {
            "Neplatné datum výroby registru."
        }
    }
}
