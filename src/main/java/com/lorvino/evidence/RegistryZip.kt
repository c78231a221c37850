/*
 * Validates a registry export ZIP and decodes it into a RegistryZipPacket. read buffers a stream
 * of up to MAX_ZIP bytes into a temp file and hands it to readFile. readFile requires exactly the
 * two expected entries, checks each entry's size and CRC, and parses the manifest. It then
 * cross-checks the manifest's revision, CSV byte count, SHA-256, row count and column list against
 * the decoded CSV. Every failed check throws, so a packet is returned only for a fully consistent
 * archive.
 */
package com.lorvino.evidence

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.CRC32
import java.util.zip.ZipFile

object RegistryZip {
    const val MAX_ZIP = 1_048_576
    private const val MAX_CSV = 8_388_608
    private val columns = listOf("gtin", "serial_number", "production_date", "asset_id", "product_name")
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun utf(b: ByteArray) = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(b)).toString()

    /**
     * Fails as soon as the running total would pass limit, so a stream of exactly limit bytes
     * passes and one byte more throws; a zero-length read is rejected rather than looped on.
     */
    private fun bounded(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer); if (count < 0) break
            require(count > 0 && out.size() + count <= limit) { "Překročen limit souboru." }
            out.write(buffer, 0, count)
        }
        return out.toByteArray()
    }

    fun read(input: InputStream, cache: File): RegistryZipPacket {
        val bytes = bounded(input, MAX_ZIP); require(bytes.isNotEmpty()) { "Prázdný ZIP." }
        val temp = File.createTempFile("registry-import-", ".zip", cache)
        // ZipFile needs a file; the temp copy is deleted whether parsing succeeds or throws.
        try { temp.writeBytes(bytes); return readFile(temp) } finally { temp.delete() }
    }

    fun readFile(file: File): RegistryZipPacket {
        require(file.length() in 1..MAX_ZIP.toLong()) { "Neplatná velikost ZIP." }
        // Hash of the raw archive bytes, returned in the packet and compared again at the end.
        val fileSha = sha(file.readBytes())
        ZipFile(file).use { zip ->
            val entries = Collections.list(zip.entries())
            require(entries.size == 2 && entries.map { it.name }.toSet() == setOf("manifest.json", "master_registry.csv") && entries.none { it.isDirectory }) { "Neplatný obsah ZIP." }
            fun entry(name: String, limit: Int): ByteArray {
                val e = checkNotNull(zip.getEntry(name))
                // Sizes come from the ZIP headers; an unknown size of -1 falls outside the range
                // and is rejected.
                require(e.size in 1..limit && e.compressedSize in 1..MAX_ZIP.toLong()) { "Neplatná velikost položky ZIP." }
                val payload = zip.getInputStream(e).use { bounded(it, limit) }
                // The headers are not trusted alone: the bytes actually inflated must match the
                // declared size and CRC.
                require(payload.size.toLong() == e.size && CRC32().run { update(payload); value } == e.crc) { "CRC ZIP nesouhlasí." }
                return payload
            }
            val csv = entry("master_registry.csv", MAX_CSV)
            val m = manifest(utf(entry("manifest.json", 65_536)))
            // String values keep their JSON quotes in the map, hence the quoted comparison for the
            // version.
            require(m["contract_version"] == "\"1.0\"" && m["test_only"] == "true") { "Nepodporovaný kontrakt nebo režim." }
            fun n(k: String) = checkNotNull(m[k]?.toLongOrNull()).also { require(it > 0) { "Neplatná metadata." } }
            // n requires a positive integer value; s requires a quoted value and returns it
            // without the quotes.
            fun s(k: String) = checkNotNull(m[k]).run { require(startsWith('"') && endsWith('"')); drop(1).dropLast(1) }
            val revision = n("registry_revision"); require(revision <= 999_999_999 && n("csv_bytes") == csv.size.toLong() && s("csv_sha256") == sha(csv)) { "Hash nebo velikost CSV nesouhlasí." }
            // exported_at_ms is read only to check that it is a positive integer.
            n("exported_at_ms"); val metadata = RegistryMetadata(revision, s("last_import_id"), n("registry_imported_at_ms"))
            val assets = decodeCsv(csv); require(n("row_count") == assets.size.toLong()) { "Počet položek nesouhlasí." }
            // Whitespace is dropped, so the array must list the five column names, quoted and in
            // order.
            require(checkNotNull(m["columns"]).filterNot(Char::isWhitespace) == columns.joinToString(",", "[", "]") { "\"$it\"" }) { "Sloupce manifestu nesouhlasí." }
            // A second hash catches the file changing between the first read and the end of
            // validation.
            require(fileSha == sha(file.readBytes())) { "ZIP se během čtení změnil." }
            return RegistryZipPacket(metadata, assets, fileSha)
        }
    }

    private val manifestEntry = Regex("""\s*"([a-z0-9_]+)"\s*:\s*("[A-Za-z0-9.\-]+"|[1-9][0-9]*|true|false|\[\s*"[a-z_]+"(?:\s*,\s*"[a-z_]+")*\s*\])\s*""")

    // Parses a flat JSON object limited to the known keys and simple value forms.
    private fun manifest(text: String): Map<String, String> {
        val keys = setOf("contract_version", "registry_revision", "row_count", "csv_sha256", "csv_bytes", "exported_at_ms", "last_import_id", "registry_imported_at_ms", "test_only", "columns")
        val source = text.trim(); require(source.startsWith('{') && source.endsWith('}')) { "Neplatný manifest." }; val body = source.substring(1, source.length - 1); val result = linkedMapOf<String, String>(); var index = 0
        // Each entry must start exactly where the previous one ended, and a comma must follow
        // unless the body ends. A trailing comma fails because something must follow it. Unknown
        // or repeated keys throw, and the next check requires all ten keys.
        while (index < body.length) { val match = manifestEntry.find(body, index); require(match != null && match.range.first == index) { "Neplatný manifest." }; val key = match.groupValues[1]; require(key in keys && key !in result) { "Neplatný klíč manifestu." }; result[key] = match.groupValues[2]; index = match.range.last + 1; if (index == body.length) break; require(body[index] == ',' && index + 1 < body.length) { "Neplatný oddělovač manifestu." }; index++ }
        require(result.keys == keys) { "Neúplný manifest." }; return result
    }

    // Semicolon-separated CSV with BOM, fields either quoted or empty (null), rows ended by CRLF.
    fun decodeCsv(bytes: ByteArray): List<RegistryAsset> {
        // Input must be at least the three BOM bytes and at most MAX_CSV.
        require(bytes.size in 3..MAX_CSV && bytes.take(3) == listOf<Byte>(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())) { "Chybí UTF-8 BOM." }
        val text = utf(bytes.copyOfRange(3, bytes.size)); val rows = mutableListOf<RegistryAsset>(); val keys = hashSetOf<RegistryKey>(); var offset = 0; var headerNeeded = true
        while (offset < text.length) {
            val values = mutableListOf<String?>(); var ended = false
            while (values.size < 5) {
                val quoted = offset < text.length && text[offset] == '"'; val out = StringBuilder()
                // Inside quotes a doubled quote yields one quote character; a field over 65,536
                // characters or missing its closing quote throws. An unquoted field reads no
                // characters and becomes null.
                if (quoted) { offset++; var closed = false; while (offset < text.length) { val c = text[offset++]; if (c != '"') out.append(c) else if (offset < text.length && text[offset] == '"') { out.append('"'); offset++ } else { closed = true; break }; require(out.length <= 64 * 1024) { "Příliš dlouhé pole." } }; require(closed) { "Neuzavřené CSV pole." } }
                values.add(if (quoted) out.toString() else null)
                // Every field must be followed by a separator, so the last row also needs its
                // CRLF.
                require(offset < text.length) { "Chybí konec řádku." }
                when {
                    offset < text.length && text[offset] == ';' -> offset++
                    offset < text.length && text[offset] == '\r' && offset + 1 < text.length && text[offset + 1] == '\n' -> { offset += 2; ended = true; break }
                    else -> throw IllegalArgumentException("Neplatné CSV pole nebo konec řádku.")
                }
            }
            // The loop stops after five fields; if the fifth is followed by a semicolon rather
            // than CRLF, ended stays false.
            require(ended) { "Příliš mnoho sloupců." }
            require(values.size == 5) { "Nesouhlasí počet sloupců." }
            // The first row must be the column names, each quoted; it is not stored.
            if (headerNeeded) { require(values == columns) { "Nesouhlasí hlavička CSV." }; headerNeeded = false; continue }
            // At most 100,000 data rows are allowed. gtin, serial_number and production_date must
            // be quoted, while asset_id and product_name may be null.
            require(rows.size < 100_000 && values.take(3).all { it != null }) { "Neplatný řádek registru." }
            val key = RegistryKey(values[0]!!, values[1]!!); val asset = RegistryAsset(key, values[2]!!, values[3], values[4])
            require(keys.add(asset.key)) { "Duplicitní GTIN/SN." }; rows.add(asset)
        }
        // Text holding only the BOM, or only a header, is rejected.
        require(!headerNeeded && rows.isNotEmpty()) { "Prázdný registr." }; return rows.toList()
    }
}
