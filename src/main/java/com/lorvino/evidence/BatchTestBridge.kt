/*
 * Drives a Python script as a child process for SQL access, passing it the path and mode and
 * inheriting its stderr. Each call writes one tab-separated line: the kind, the Base64 SQL and the
 * encoded arguments. The script must answer with a status line and then that many row lines.
 */
package com.lorvino.evidence

import java.util.Base64

internal class BatchTestBridge(script: String, path: String, mode: String = "rw") :
    RegistryWriteConnection, RegistryReadConnection, AutoCloseable {
    private val process = ProcessBuilder("python", "-u", script, path, mode)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val input = process.outputStream.bufferedWriter()
    private val output = process.inputStream.bufferedReader()

    private fun enc(v: String) = Base64.getEncoder().encodeToString(v.toByteArray())
    private fun dec(v: String) = String(Base64.getDecoder().decode(v))
    /**
     * Only null, Long and String can be sent; an Int, ByteArray or any other type fails with
     * "type".
     */
    private fun encode(v: Any?) = when (v) {
        null -> "N"
        is Long -> "L$v"
        is String -> "S" + enc(v)
        else -> error("type")
    }

    private fun decode(v: String) = when (v[0]) {
        'N' -> null
        'L' -> v.drop(1).toLong()
        'S' -> dec(v.drop(1))
        else -> error("type")
    }

    private fun call(kind: String, sql: String, args: List<Any?>) : List<List<Any?>> {
        input.write((listOf(kind, enc(sql)) + args.map(::encode)).joinToString("\t"))
        input.newLine()
        input.flush()
        // The status line is either "OK" and a row count, or another first field followed by a
        // Base64 error message that is thrown.
        val status = output.readLine().split('\t')
        if (status[0] != "OK") error(dec(status[1]))
        val count = status[1].toInt()
        return buildList(count) { repeat(count) { add(output.readLine().split('\t').map(::decode)) } }
    }

    override fun query(sql: String, args: List<String>): List<List<Any?>> = call("Q", sql, args)

    override fun execute(sql: String, args: List<Any?>) {
        call("E", sql, args)
    }

    /**
     * BEGIN IMMEDIATE is sent first; any throwable from action issues ROLLBACK and is rethrown.
     */
    override fun <T> transaction(action: () -> T): T {
        execute("BEGIN IMMEDIATE", emptyList())
        return try {
            action().also { execute("COMMIT", emptyList()) }
        } catch (e: Throwable) {
            execute("ROLLBACK", emptyList())
            throw e
        }
    }

    override fun close() {
        // Closing stdin gives the script end of input, and the bridge then requires a zero exit
        // code.
        input.close()
        try {
            check(process.waitFor() == 0)
        } finally {
            output.close()
        }
    }
}

// RegistryReadTest opens the same bridge under this name.
internal typealias ReadTestBridge = BatchTestBridge
