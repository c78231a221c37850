/*
 * Turns a task plan held as UTF-8 JSON into a TaskPlan under a strict contract: at most 16 MiB, no
 * lenient syntax, exactly the expected keys once each, and nothing after the root object. read
 * buffers the stream, decodes it strictly, strips a leading BOM and hands the text to parse. parse
 * walks the root through readObject, sends each key to a typed reader, checks type and version,
 * and sorts the items with taskItemOrder.
 */
package com.lorvino.evidence

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object TaskJson {
    /**
     * That is 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    const val MAX_BYTES = 16 * 1024 * 1024
    private val planKeys = setOf("type", "version", "plan_id", "revision", "operator_id", "kind", "status", "title", "planned_date", "note", "cancel_reason", "items")
    private val itemKeys = setOf("gtin", "serial_number")
    fun read(input: InputStream): TaskPlan {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            // The check comes before the write, so the buffer never grows past the cap; at 100
            // bytes under the cap, a full 8192-byte chunk is refused.
            require(buffer.size() + count <= MAX_BYTES) { "Soubor plánu překračuje 16 MiB." }
            buffer.write(chunk, 0, count)
        }
        // REPORT makes invalid UTF-8 throw CharacterCodingException instead of being silently
        // replaced.
        val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = decoder.decode(ByteBuffer.wrap(buffer.toByteArray())).toString().removePrefix("\uFEFF")
        return parse(text)
    }
    fun parse(text: String): TaskPlan {
        require(text.isNotBlank()) { "Prázdný soubor." }
        // Repeated here because parse can be called directly, without the byte cap in read.
        require(text.toByteArray().size <= MAX_BYTES) { "Soubor plánu je příliš velký." }
        return JsonReader(StringReader(text)).use { reader ->
            reader.isLenient = false
            // version and revision come back as Long and cancel_reason may be JSON null; every
            // other key must be a string.
            val root = readObject(reader, planKeys) { key ->
                when (key) { "version" -> readInteger(reader); "revision" -> readInteger(reader); "items" -> readItems(reader); "cancel_reason" -> if (reader.peek() == JsonToken.NULL) { reader.nextNull(); null } else readText(reader); else -> readText(reader) }
            }
            require(reader.peek() == JsonToken.END_DOCUMENT) { "Nadbytečný obsah za plánem." }
            require(root["type"] == "HIAI_TASK") { "Soubor není plán HI-AI EVIDENCE." }
            // The comparison uses 1L because readInteger yields a Long, and a Long never equals an
            // Int.
            require(root["version"] == 1L) { "Nepodporovaná verze plánu." }
            // The casts hold because readObject ensured every key is present. valueOf throws
            // IllegalArgumentException for an unknown kind or status name.
            TaskPlan(root["plan_id"] as String, root["revision"] as Long, root["operator_id"] as String, TaskKind.valueOf(root["kind"] as String), TaskStatus.valueOf(root["status"] as String), root["title"] as String, root["planned_date"] as String, root["note"] as String, root["cancel_reason"] as String?, (root["items"] as List<RegistryKey>).sortedWith(taskItemOrder))
        }
    }
    /**
     * Null, number and boolean values are rejected.
     */
    private fun readText(reader: JsonReader): String { require(reader.peek() == JsonToken.STRING) { "Očekáváno textové pole." }; return reader.nextString() }
    // Only canonical non-negative integers of at most 19 digits are accepted.
    private fun readInteger(reader: JsonReader): Long { require(reader.peek() == JsonToken.NUMBER) { "Očekáváno celé číslo." }; val value = reader.nextString(); require(Regex("0|[1-9][0-9]{0,18}").matches(value)) { "Neplatné celé číslo." }; return value.toLong() }
    // Reads an object whose keys must be exactly the expected set, each at most once.
    private fun readObject(reader: JsonReader, expectedKeys: Set<String>, readValue: (String) -> Any?): Map<String, Any?> { require(reader.peek() == JsonToken.BEGIN_OBJECT); val values = linkedMapOf<String, Any?>(); reader.beginObject(); while (reader.hasNext()) { val key = reader.nextName(); require(key in expectedKeys) { "Neznámé pole: $key" }; require(!values.containsKey(key)) { "Duplicitní pole: $key" }; values[key] = readValue(key) }; reader.endObject(); require(values.keys == expectedKeys) { "Neúplný datový kontrakt." }; return values }
    /**
     * The limit is checked before each item, so at most 100,000 items are read.
     */
    private fun readItems(reader: JsonReader): List<RegistryKey> { require(reader.peek() == JsonToken.BEGIN_ARRAY); val result = ArrayList<RegistryKey>(); reader.beginArray(); while (reader.hasNext()) { require(result.size < 100000) { "Příliš mnoho položek plánu." }; val values = readObject(reader, itemKeys) { readText(reader) }; result += RegistryKey(values["gtin"] as String, values["serial_number"] as String) }; reader.endArray(); return result }
}
