/*
 * Parses the text of a worker QR code, which must be a JSON object, into UserQrSettings, rejecting
 * anything that doesn't match exactly. Keys are read one by one and each value must have the JSON
 * type fixed for its key. After reading, the whole key set is checked against the version. Every
 * violation fails through require, so callers get an IllegalArgumentException with a Czech
 * message.
 */
package com.lorvino.evidence

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader

internal object UserQrContract {
    private const val MAX_BYTES = 2300
    /**
     * Base fields, and also the exact key set a version 1 payload must have.
     */
    private val keys = setOf("type", "version", "operator_id", "first_name", "last_name", "phone", "email", "active", "permissions_mask")
    fun parse(raw: String): UserQrSettings {
        val bytes = raw.toByteArray().size
        // Kotlin's toByteArray encodes as UTF-8, so accented names use more of the limit than
        // their length suggests; an empty string fails here.
        require(bytes in 1..MAX_BYTES) { "Neplatná velikost QR pracovníka." }
        val parsed = buildMap<String, Any?> {
            JsonReader(StringReader(raw)).use { reader ->
                reader.isLenient = false
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    // Unknown or repeated keys fail before their value is read; activation_key is
                    // accepted here and the version check below decides whether it may appear.
                    require(key in this@UserQrContract.keys + "activation_key" && !containsKey(key)) { "Neplatné nebo duplicitní pole QR: $key" }
                    put(key, when (key) {
                        "version", "permissions_mask" -> when {
                            // Only permissions_mask may be JSON null; a null version reaches
                            // require(false).
                            key == "permissions_mask" && reader.peek() == JsonToken.NULL -> {
                                reader.nextNull()
                                null
                            }
                            // nextString returns the number's literal text, so the regex allows
                            // only 0 to 999 without leading zeros, signs, fractions or exponents;
                            // for example "07" and "1.0" fail.
                            reader.peek() == JsonToken.NUMBER -> reader.nextString().also { require(it.matches(Regex("0|[1-9][0-9]{0,2}"))) }.toInt()
                            else -> require(false)
                        }
                        "active" -> {
                            require(reader.peek() == JsonToken.BOOLEAN)
                            reader.nextBoolean()
                        }
                        else -> {
                            require(reader.peek() == JsonToken.STRING)
                            reader.nextString()
                        }
                    })
                }
                reader.endObject()
                // Content after the closing brace is rejected.
                require(reader.peek() == JsonToken.END_DOCUMENT)
            }
        }
        // Version 1 carries exactly the base keys; version 2 additionally requires activation_key.
        require(parsed["type"] == "HIAI_USER" && ((parsed["version"] == 1 && parsed.keys == keys) || (parsed["version"] == 2 && parsed.keys == keys + "activation_key"))) { "Neplatný QR pracovníka." }
        // The key-set check ensures getValue finds every base key; activation_key stays null for
        // version 1.
        return UserQrSettings(OperatorFields(parsed.getValue("operator_id") as String, parsed.getValue("first_name") as String, parsed.getValue("last_name") as String, parsed.getValue("phone") as String, parsed.getValue("email") as String), parsed.getValue("active") as Boolean, parsed.getValue("permissions_mask") as Int?, parsed["activation_key"] as String?)
    }
}
