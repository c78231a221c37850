package com.lorvino.evidence

/**
 * Turns scanned GS1 element strings into a validated bed identity, returning a Result value and
 * never throwing for bad input.
 */
object Gs1Parser {
    private const val GS = '\u001D'
    /**
     * Serial characters must come from this set, checked one character at a time.
     */
    private const val SERIAL_CHARS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
            "!\"%&'()*+,-./:;<=>?_"

    data class BedIdentity(
        val gtin: String,
        val productionDateRaw: String,
        val productionDateIso: String,
        val serialNumber: String,
        val rawText: String,
    )

    sealed class Result {
        data class Success(val identity: BedIdentity) : Result()
        data class Failure(val message: String) : Result()
    }

    fun parse(rawText: String?): Result {
        if (rawText.isNullOrEmpty()) return Result.Failure("Chybí RAW TEXT.")
        // Drops a leading "]d2" symbology identifier and then one leading GS, so the loop starts
        // at the first two-digit AI.
        val body = rawText.removePrefix("]d2").removePrefix("\u001D")
        var offset = 0
        var gtin: String? = null
        var productionDate: String? = null
        var serial: String? = null

        // Each pass reads one AI and its value, validates it, and then skips one optional GS
        // separator.
        while (offset < body.length) {
            if (body.length - offset < 2) return Result.Failure("Neúplný GS1 identifikátor.")
            // Any AI other than 01, 11 or 21 ends parsing with a failure, so the AIs must be
            // exactly two characters.
            val ai = body.substring(offset, offset + 2)
            offset += 2

            // Fixed-length AIs: 01 carries 14 digits, 11 carries 6 digits; 21 runs up to the next GS.
            val valueLength = when (ai) {
                "01" -> 14
                "11" -> 6
                "21" -> body.indexOf(GS, offset).let { if (it == -1) body.length - offset else it - offset }
                else -> return Result.Failure("Nepodporovaný GS1 identifikátor: $ai")
            }

            // Catches a fixed-length value cut off by the end of the text, such as AI 01 with only
            // 10 digits left.
            if (offset + valueLength > body.length) return Result.Failure("Neúplná hodnota AI $ai.")
            val value = body.substring(offset, offset + valueLength)
            offset += valueLength

            // Each AI may appear once, but the AIs may come in any order.
            when (ai) {
                "01" -> {
                    if (gtin != null) return Result.Failure("Duplicitní AI 01.")
                    if (!validGtin(value)) return Result.Failure("Neplatný GTIN.")
                    gtin = value
                }
                "11" -> {
                    if (productionDate != null) return Result.Failure("Duplicitní AI 11.")
                    if (dateToIso(value) == null) return Result.Failure("Neplatné datum výroby.")
                    productionDate = value
                }
                "21" -> {
                    if (serial != null) return Result.Failure("Duplicitní AI 21.")
                    // Because the value stops at the next GS, it can never contain GS itself.
                    if (value.isEmpty() || value.length > 20 || !value.all { it in SERIAL_CHARS }) {
                        return Result.Failure("Neplatné sériové číslo.")
                    }
                    serial = value
                }
            }

            // A GS is optional after a fixed-length value. After a serial, it is the only way the
            // next AI can start.
            if (offset < body.length && body[offset] == GS) {
                offset += 1
                // Rejects a GS at the very end or two GS characters in a row.
                if (offset == body.length || body[offset] == GS) {
                    return Result.Failure("Nadbytečný oddělovač GS.")
                }
            }
        }

        // All three AIs must be present, in any order, or parsing fails.
        if (gtin == null) return Result.Failure("Chybí AI 01 (GTIN).")
        if (productionDate == null) return Result.Failure("Chybí AI 11 (datum výroby).")
        if (serial == null) return Result.Failure("Chybí AI 21 (sériové číslo).")
        val iso = dateToIso(productionDate) ?: return Result.Failure("Neplatné datum výroby.")

        return Result.Success(
            BedIdentity(
                gtin = gtin,
                productionDateRaw = productionDate,
                productionDateIso = iso,
                serialNumber = serial,
                rawText = rawText,
            ),
        )
    }

    private fun validGtin(value: String): Boolean {
        if (value.length != 14 || value.any { it !in '0'..'9' }) return false
        val payload = value.take(13)
        // Weights alternate 3,1,… from the rightmost payload digit. For 00012345678905 the sum is
        // 85, so the expected digit is (10-5)%10 = 5, which matches the last digit.
        val sum = payload.reversed().mapIndexed { index, char ->
            (char - '0') * if (index % 2 == 0) 3 else 1
        }.sum()
        val expected = (10 - sum % 10) % 10
        return expected == value.last() - '0'
    }

    private fun dateToIso(value: String): String? {
        if (value.length != 6 || value.any { it !in '0'..'9' }) return null
        // YYMMDD always maps to a year from 2000 to 2099.
        val year = 2000 + value.substring(0, 2).toInt()
        val month = value.substring(2, 4).toInt()
        val day = value.substring(4, 6).toInt()
        // For example, 240229 gives 2024, a leap year, so February allows day 29 and the result is
        // "2024-02-29".
        val leapYear = (year % 400 == 0) || (year % 4 == 0 && year % 100 != 0)
        val maxDay = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> if (leapYear) 29 else 28
            else -> return null
        }
        // Day 00 and a day past the month's end are both rejected.
        if (day !in 1..maxDay) return null
        return "$year-${value.substring(2, 4)}-${value.substring(4, 6)}"
    }
}
