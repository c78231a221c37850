/*
 * Runs a Python script as a child process, passes it the database path, and exchanges one
 * tab-separated line per command over its stdin and stdout. Values travel with a type prefix, and
 * strings and SQL are Base64 encoded so that tabs and newlines cannot break the framing. The
 * transaction method wraps an action in BEGIN IMMEDIATE and COMMIT, or ROLLBACK on failure. Calls
 * must not overlap, because each one writes a request and then reads its whole reply from the
 * shared streams.
 */
package com.lorvino.evidence

import java.util.Base64

internal class SqliteBridge(
  script: String,
  path: String
) : RegistryWriteConnection, AutoCloseable {
  /**
   * The child's stderr is inherited, so its error output appears in this process's stderr.
   */
  private val process = ProcessBuilder("python", "-u", script, path)
    .redirectError(ProcessBuilder.Redirect.INHERIT)
    .start()
  private val input = process.outputStream.bufferedWriter()
  private val output = process.inputStream.bufferedReader()

  private fun enc(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
  private fun dec(s: String) = String(Base64.getDecoder().decode(s), Charsets.UTF_8)
  /**
   * Only null, Long and String are accepted; for example, 5L becomes "L5", and an Int fails with
   * error("type").
   */
  private fun encode(v: Any?): String = when (v) {
    null -> "N"
    is Long -> "L" + v
    is String -> "S" + enc(v)
    else -> error("type")
  }

  private fun decode(v: String): Any? = when (v[0]) {
    'N' -> null
    'L' -> v.drop(1).toLong()
    'S' -> dec(v.drop(1))
    else -> error("type")
  }

  // Jeden radek na prikaz (druh, SQL, argumenty oddelene tabulatorem); odpoved ma hlavicku a pak radky vysledku.
  private fun call(kind: String, sql: String, args: List<Any?>): List<List<Any?>> {
    input.write((listOf(kind, enc(sql)) + args.map(::encode)).joinToString("\t"))
    input.newLine()
    input.flush()
    // A header of "OK" and 2 makes the method read exactly two row lines; any other header carries
    // a Base64 message that is thrown.
    val head = output.readLine().split('\t')
    if (head[0] != "OK") error(dec(head[1]))
    return List(head[1].toInt()) { output.readLine().split('\t').map(::decode) }
  }

  /**
   * Query arguments are Strings only, so every one is sent with the S prefix.
   */
  override fun query(sql: String, args: List<String>) = call("Q", sql, args)

  override fun execute(sql: String, args: List<Any?>) {
    call("E", sql, args)
  }

  override fun <T> transaction(action: () -> T): T {
    execute("BEGIN IMMEDIATE", emptyList())
    return try {
      action().also { execute("COMMIT", emptyList()) }
    } catch (error: Throwable) {
      // If the ROLLBACK itself fails, its exception propagates in place of the original.
      execute("ROLLBACK", emptyList())
      throw error
    }
  }

  override fun close() {
    // Closing stdin ends the command stream; the script's exit code must then be zero, and output
    // is closed even if that check throws.
    input.close()
    try {
      check(process.waitFor() == 0)
    } finally {
      output.close()
    }
  }
}
