package com.lorvino.evidence

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

// Runs each self-check program as the README does: RegistryTest writes the migration files, a fresh
// database is prepared from migration-1.tsv, and the program runs against it through the helper.
class CommandLineProgramsTest {
    @get:Rule val folder = TemporaryFolder()

    private fun run(program: String, vararg args: String): String {
        val out = ByteArrayOutputStream()
        val previous = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            Class.forName("com.lorvino.evidence.${program}Kt").getMethod("main", Array<String>::class.java)
                .invoke(null, arrayOf(*args))
        } finally {
            System.setOut(previous)
        }
        return out.toString("UTF-8").trim().lines().last()
    }

    private fun freshDatabase(): String {
        run("RegistryTest", folder.root.path)
        val db = File(folder.root, "registry.db")
        val prepare = ProcessBuilder("python", "src/main/python/prepare_db.py", File(folder.root, "migration-1.tsv").path, db.path)
            .inheritIO().start()
        assertEquals(0, prepare.waitFor())
        return db.path
    }

    private fun runOnFreshDatabase(program: String) = run(program, "src/main/python/sqlite_bridge.py", freshDatabase())

    @Test fun registryTest() = assertEquals("JVM TOTAL 44/44", run("RegistryTest", folder.root.path))

    @Test fun registryReadTest() = assertEquals("TOTAL 43/43", runOnFreshDatabase("RegistryReadTest"))

    @Test fun registryMergeTest() = assertEquals("TOTAL 36/36", runOnFreshDatabase("RegistryMergeTest"))

    @Test fun batchTest() = assertEquals("TOTAL 33/33", runOnFreshDatabase("BatchTest"))

    @Test fun integrationTest() = assertEquals("TOTAL 24/24", runOnFreshDatabase("IntegrationTest"))
}
