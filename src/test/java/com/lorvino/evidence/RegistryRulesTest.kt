/*
 * Plain JUnit tests, without Robolectric, of GS1 bed parsing and of the production date range a
 * registry asset accepts.
 */
package com.lorvino.evidence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistryRulesTest {
    private val gs = "\u001D"

    @Test fun gs1AcceptsAnyAiOrderWithSeparatorsAndSymbologyId() {
        // Symbology id ]d2, separators, serial first and GTIN last; the result keeps raw and adds
        // the ISO date 2024-02-29.
        val raw = "]d2${gs}21AB-7/1${gs}112402290108594202320483"
        val identity = Gs1Parser.BedIdentity("08594202320483", "240229", "2024-02-29", "AB-7/1", raw)
        assertEquals(Gs1Parser.Result.Success(identity), Gs1Parser.parse(raw))
    }

    @Test fun gs1RefusesEachBrokenPart() {
        // Each case lacks, repeats or mangles one part: bad dates, spaces, a stray separator, a
        // 21-character serial, no GTIN.
        listOf(
            null, "", "01085942023204841125070921A", "0108594202320483112502292 1A", "0108594202320483112507092",
            "010859420232048311250709", "01085942023204831125070921A${gs}", "01085942023204831125070921A${gs}${gs}11250709",
            "0108594202320483112507091125070921A", "01085942023204831125130121A", "01085942023204831125070921A b",
            "1025070921A", "0108594202320483112507092" + "1".repeat(22), "01085942023204831125070999A"
        ).forEach { raw -> assertTrue(raw.toString(), Gs1Parser.parse(raw) is Gs1Parser.Result.Failure) }
    }

    @Test fun assetDatesCoverTheWholeCentury() {
        val key = RegistryKey("08594202320483", "1")
        assertEquals("2000-02-29", RegistryAsset(key, "2000-02-29").productionDateIso)
        assertEquals("2099-12-31", RegistryAsset(key, "2099-12-31").productionDateIso)
        // Both ends of 2000 to 2099 pass, but 29 February 2099 does not exist.
        assertTrue(runCatching { RegistryAsset(key, "2099-02-29") }.isFailure)
    }
}
