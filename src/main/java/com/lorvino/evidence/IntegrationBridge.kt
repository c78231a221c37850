/*
 * Runs SQL through a Python child process over a line-based text protocol and serves as both the
 * registry read and write connection. Each call writes one request line, then reads a status line
 * and the result rows. Calls must not overlap, because every request and reply shares the same two
 * streams.
 */
package com.lorvino.evidence

import java.util.Base64

internal class IntegrationBridge(script: String, path: String, mode: String = "rw") : RegistryWriteConnection, RegistryReadConnection, AutoCloseable {

    private val process = ProcessBuilder("python", "-u", script, path, mode).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val input = process.outputStream.writer().buffered()
    private val output = process.inputStream.reader().buffered()

    private fun enc(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun dec(text: String) = String(Base64.getDecoder().decode(text))

    /**
     * Tags each value: null becomes N, a string becomes S plus Base64, and 5L becomes L5. Any
     * other type throws.
     */
    private fun encode(v: Any?) = when (v) {
        null -> "N"
        is String -> "S" + enc(v)
        is Long -> "L$v"
        else -> error("type")
    }

    private fun decode(v: String) = when (v[0]) {
        'N' -> null
        'S' -> dec(v.drop(1))
        'L' -> v.drop(1).toLong()
        else -> error("type")
    }

    private fun call(kind: String, sql: String, args: List<Any?>): List<List<Any?>> {
        // Base64 keeps tabs and newlines inside SQL or values from breaking the framing. The reply
        // is OK with a row count, or an error header whose Base64 message is thrown.
        listOf(kind, enc(sql)).plus(args.map(::encode)).joinToString("\t").also { input.write(it); input.newLine(); input.flush() }
        val head = output.readLine().split('\t')
        if (head[0] != "OK") error(dec(head[1]))
        return List(head[1].toInt()) { output.readLine().split('\t').map(::decode) }
    }

    override fun query(sql: String, args: List<String>) =
        call("Q", sql, args)

    override fun execute(sql: String, args: List<Any?>) {
        call("E", sql, args)
    }

    override fun <T> transaction(action: () -> T): T {
        // BEGIN IMMEDIATE takes the write lock at once. Any throwable from the action rolls back
        // and is rethrown.
        execute("BEGIN IMMEDIATE", emptyList())
        try {
            val value = action()
            execute("COMMIT", emptyList())
            return value
        } catch (e: Throwable) {
            execute("ROLLBACK", emptyList())
            throw e
        }
    }

    override fun close() {
        // Closing stdin signals end of input. A nonzero exit then fails the check, but output is
        // still closed.
        input.close()
        try {
            check(process.waitFor() == 0)
        } finally {
            output.close()
        }
    }
}
