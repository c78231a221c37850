/*
 * Robolectric tests that run the app's sync against the fixture's server object, then read back
 * what the local stores hold. Each test builds a SyncFixture, takes its context and server from
 * it, and closes it after the test. Most tests start with fixture.activate(), change something on
 * the server side (a user, a plan, a command, a registry or history publication, a tampered reply,
 * a revocation), then call fixture.sync(). They check the returned status together with the local
 * stores and what the server received.
 */
package com.lorvino.evidence

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own fixture.
     */
    private val fixture = SyncFixture()
    private val context = fixture.context
    private val server = fixture.server

    @After fun close() = fixture.close()

    /**
     * Any result other than Ready gives null, so a failed read shows up as a failed comparison
     * rather than a cast exception.
     */
    private fun registry() = (RegistryReadStore(context).readAll() as? RegistryReadResult.Ready)?.value

    @Test fun accessKeyShowsItsDeviceAfterSync() {
        val key = "k".repeat(64)
        server.addAccessKey(key, SyncFixture.OPERATOR)
        // configure returns the device that the server ties to this key, and the next sync must
        // report that same device.
        assertEquals(server.device(key), AndroidSync.configure(context, key))
        assertEquals(server.device(key), fixture.sync().device)
    }

    @Test fun qrActivationStoresTokenDeviceAndMasterProfile() {
        val profile = fixture.activate()
        // A freshly activated master profile is expected at revision 1, with E05 events allowed.
        assertEquals(1L, profile.profileRevision)
        assertTrue(profile.allows(EvidenceEventType.E05))
        // controlIdentity gives the device and token pair, and the server must map that token back
        // to the same device.
        val (device, token) = UserAccess.controlIdentity(context)!!
        assertEquals(server.device(token), device)
        assertEquals(profile, OperatorStore(context).load())
    }

    @Test fun syncRunRefreshesProfileDeliversTasksUploadsEvidenceAndAppliesRegistry() {
        val operator = fixture.activate()
        // GS1 element string: AI 01 carries the GTIN, AI 11 the production date 250709 and AI 21
        // the first test asset's serial. The serial is the last element, so no GS separator is
        // needed.
        val identity = (Gs1Parser.parse("01${RegistryTestBatch.GTIN}1125070921${RegistryTestBatch.assets[0].key.serialNumber}") as Gs1Parser.Result.Success).identity
        val record = EvidenceRecord.create(identity, null, 1_700_000_000_000, "Europe/Prague", operator, EvidenceLocation.Unavailable(LocationStatus.NO_PERMISSION))
        // One local evidence record with no location is written before the sync, so the sync has
        // exactly one item to upload.
        DatabaseEngine(context).writeEvidence(EventWriteRecord(record, EventDetails(EvidenceEventType.E09, "po servisu")))
        // Server-side changes that this one sync must pick up: a renamed user, a new plan, and a
        // published registry and history.
        server.updateUser(SyncFixture.OPERATOR, firstName = "Janka")
        server.addPlan(fixture.plan())
        fixture.publishRegistry()
        fixture.publishHistory()

        val status = fixture.sync()

        assertEquals("SYNC OK", status.message)
        assertEquals("Janka", OperatorStore(context).load()!!.fields.firstName)
        assertEquals(listOf(SyncFixture.PLAN), TaskStore(context).list(SyncFixture.OPERATOR).map { it.id })
        // The server records a task acknowledgement as the plan id and the revision joined by a
        // colon.
        assertEquals(listOf("${SyncFixture.PLAN}:1"), server.taskAcks)
        assertEquals(1, server.evidence.size)
        assertEquals(0, status.pending)
        assertEquals(RegistryTestBatch.assets, registry())
        assertEquals(1L, TaskTransfer.state.value.historyInfo?.revision)
    }

    @Test fun deactivateCommandEndsInWipedCredentialsAndAcknowledgement() {
        fixture.activate()
        // During sync the command only marks deactivation as pending and raises the requested
        // flag. The credentials stay until finish runs.
        server.command(fixture.device, "DEACTIVATE")
        fixture.sync()
        assertTrue(MobileDeactivation.isPending(context))
        assertTrue(MobileDeactivation.requested.value)

        // finish clears the access token, the postman token and the operator profile, and leaves
        // activation required.
        MobileDeactivation.finish(context)

        assertFalse(MobileDeactivation.isPending(context))
        assertTrue(MobileDeactivation.activationRequired(context))
        assertNull(UserAccess.token(context))
        assertNull(PostmanTokenStore(context).load())
        assertNull(OperatorStore(context).load())
    }

    @Test fun refusedRepliesLeaveTheLocalDataAsItWas() {
        fixture.activate()
        fixture.publishRegistry(2)
        assertEquals("SYNC OK", fixture.sync().message)
        // The registry as accepted from the first publication. Each refused reply below must leave
        // it unchanged.
        val before = registry()

        // A digest header that does not match the body. The sync must answer with a SYNC
        // NEPOTVRZEN message.
        server.tamper("registry_latest") { it.copy(headers = it.headers + ("X-Evidence-SHA256" to "0".repeat(64))) }
        assertTrue(fixture.sync().message.startsWith("SYNC NEPOTVRZEN"))
        server.tamper("registry_latest") { it.copy(type = "text/plain") }
        assertTrue(fixture.sync().message.startsWith("SYNC NEPOTVRZEN"))
        // The identity transform leaves the reply as served, so this refusal comes from the
        // content: a new publication without the first asset.
        server.tamper("registry_latest") { it }
        fixture.publishRegistry(3, RegistryTestBatch.assets.drop(1))
        assertTrue(fixture.sync().message.startsWith("SYNC NEPOTVRZEN"))
        assertEquals(before, registry())

        // After revocation the profile is kept with accessRevoked set, since load() must still
        // return it.
        server.revoke(SyncFixture.OPERATOR)
        fixture.sync()
        assertTrue(OperatorStore(context).load()!!.accessRevoked)
    }
}
