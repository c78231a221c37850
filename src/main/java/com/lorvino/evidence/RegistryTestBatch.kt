/*
 * Builds a fixed test batch of ten assets that share one GTIN and date. It imports them only when
 * the current registry holds nothing outside that batch.
 */
package com.lorvino.evidence

object RegistryTestBatch {
    const val GTIN = "08594202320483"
    const val DATE = "2025-07-09"

    val assets: List<RegistryAsset>
        get() = (1..10).map { index ->
            RegistryAsset(RegistryKey(GTIN, "250543-1-10/${index.toString().padStart(2, '0')}"), DATE)
        }

    val foreignKey: RegistryKey
        get() = RegistryKey(GTIN, "250543-1-10/11")

    fun load(
        read: () -> RegistryReadResult<List<RegistryAsset>>,
        importer: RegistryImport,
        importId: String,
        atMillis: Long
    ): RegistryMergeReceipt {
        val expected = assets
        when (val current = read()) {
            is RegistryReadResult.Ready ->
                check(current.value.all { it in expected }) {
                    "Registr obsahuje jiná data. Testovací dávka odmítnuta."
                }

            RegistryReadResult.NotReady -> Unit
            is RegistryReadResult.Error ->
                error("Testovací registr nelze načíst: ${current.reason}")
        }
        return importer.importApproved(expected, importId, atMillis)
    }
}
