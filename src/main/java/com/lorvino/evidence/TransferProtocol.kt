/*
 * Parses transfer JSON strictly and validates its fields. trJson feeds bytes through a UTF-8
 * decoder that reports bad input and a non-lenient JsonReader into trValue, which builds
 * JSONObject and JSONArray trees. Only integer numbers are kept, stored as Long, and repeated keys
 * are refused. Callers then check the exact key set with trFields and read typed values with the
 * tr accessors, which throw error codes on any mismatch.
 */
package com.lorvino.evidence

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

const val TR_PART = 1_048_576
const val TR_TOTAL = 67_108_864L

fun trHash(s: String): Boolean = Regex("[0-9a-f]{64}").matches(s)
fun trUuid(s: String): Boolean = OperatorValidation.isInstanceId(s)
fun trOwner(s: String): Boolean = Regex("[0-9]{1,32}").matches(s)
/**
 * Masking with 255 turns a negative byte into two hex digits, for example -1 becomes "ff".
 */
fun trHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 255) }

// Strict reader: rejects malformed UTF-8 and lenient JSON syntax.
fun trReader(input: InputStream): JsonReader = JsonReader(
    InputStreamReader(
        input,
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
    )
).apply { isLenient = false }

/**
 * Depth counts nesting from 0, so at most 64 levels of containers are accepted.
 */
fun trValue(reader: JsonReader, depth: Int = 0): Any {
    check(depth < 64) { "TRANSFER_JSON_DEPTH" }
    return when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().also { out ->
            reader.beginObject()
            while (reader.hasNext()) {
                val k = reader.nextName()
                // Rejects a repeated key instead of keeping its last value.
                check(!out.has(k)) { "TRANSFER_DUPLICATE_FIELD" }
                out.put(k, trValue(reader, depth + 1))
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JSONArray().also { out ->
            reader.beginArray()
            while (reader.hasNext()) out.put(trValue(reader, depth + 1))
            reader.endArray()
        }
        JsonToken.STRING -> reader.nextString()
        // The regex refuses fractions, exponents and leading zeros such as "1.5", "1e3" or "01".
        // Digits beyond Long range, such as "9223372036854775808", pass the regex but fail in
        // toLongOrNull.
        JsonToken.NUMBER -> reader.nextString().let { v ->
            check(Regex("-?(0|[1-9][0-9]*)").matches(v))
            checkNotNull(v.toLongOrNull())
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> reader.nextNull().let { JSONObject.NULL }
        else -> error("TRANSFER_JSON_TOKEN")
    }
}

/**
 * The top level must be an object, and any trailing content after it fails the END_DOCUMENT check.
 */
fun trJson(bytes: ByteArray): JSONObject = trReader(ByteArrayInputStream(bytes)).use { reader ->
    (trValue(reader) as? JSONObject ?: error("TRANSFER_JSON_OBJECT")).also {
        check(reader.peek() == JsonToken.END_DOCUMENT)
    }
}

fun JSONObject.trFields(vararg names: String) {
    // Both missing and extra keys fail, because the sets must be equal.
    check(keys().asSequence().toSet() == names.toSet()) { "TRANSFER_FIELDS" }
}

fun JSONObject.trS(k: String): String = get(k) as? String ?: error("TRANSFER_STRING_$k")
/**
 * Accepts Int as well as Long, though trValue only produces Long.
 */
fun JSONObject.trN(k: String): Long = get(k).let { it as? Long ?: (it as? Int)?.toLong() } ?: error("TRANSFER_INTEGER_$k")
/**
 * A JSON null gives null, while a missing key makes get throw.
 */
fun JSONObject.trOptS(k: String): String? = if (get(k) == JSONObject.NULL) null else trS(k)
fun JSONObject.trOptN(k: String): Long? = if (get(k) == JSONObject.NULL) null else trN(k)
fun JSONObject.trB(k: String): Boolean = get(k) as? Boolean ?: error("TRANSFER_BOOLEAN_$k")
fun JSONObject.trBytes(): ByteArray = toString().toByteArray(Charsets.UTF_8)
fun JSONArray.trObjects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
