/*
 * Per-test harness: a stub sync server with one known user, the Android key store stub, and the
 * hiai.server property pointing the app at that server. Tests call activate before anything
 * needing an operator, and sync to run one full exchange; the publish and plan helpers put data on
 * the server. close stops the server and clears the deactivation flag.
 */
package com.lorvino.evidence

import android.content.Context
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub
import stubs.SyncServerStub

// One sync stand-in per test, the app pointed at it, and the data a run needs.
internal class SyncFixture : AutoCloseable {
    val context: Context = RuntimeEnvironment.getApplication()
    val server = SyncServerStub()
    /**
     * Read anew on each access; checkNotNull throws before activation has stored a token.
     */
    val device get() = PostmanTokenStore(context).device(checkNotNull(PostmanTokenStore(context).load()))

    /**
     * The key store stub, server address and known user are in place before the database is
     * inspected.
     */
    init {
        AndroidKeyStoreStub.install()
        System.setProperty("hiai.server", server.base)
        server.addUser(KEY, OPERATOR, "Jana", "Nováková")
        DatabaseEngine(context).inspect() // as the start gate does before anything else
    }

    /**
     * Activates the user added in init, with KEY and permissions_mask 511.
     */
    fun activate(): OperatorProfile = AndroidSync.activate(context, UserQrSettings(OperatorFields(OPERATOR, "Jana", "Nováková"), true, 511, KEY))

    /**
     * Retries start every 20 ms until it is accepted, then waits until sync is no longer busy.
     */
    fun sync(): AndroidSyncStatus {
        while (!AndroidSync.start(context)) Thread.sleep(20)
        while (AndroidSync.state.value.busy) Thread.sleep(20)
        return AndroidSync.state.value
    }

    /**
     * serials are 1-based indexes into the test assets, so the default plan lists the first three.
     */
    fun plan(id: String = PLAN, revision: Long = 1, kind: String = "INVENTURA", serials: List<Int> = listOf(1, 2, 3)) =
        """{"type":"HIAI_TASK","version":1,"plan_id":"$id","revision":$revision,"operator_id":"$OPERATOR","kind":"$kind",""" +
            """"status":"APPROVED","title":"Plán $kind","planned_date":"2025-07-10","note":"","cancel_reason":null,"items":[""" +
            serials.joinToString(",") { """{"gtin":"${RegistryTestBatch.GTIN}","serial_number":"${RegistryTestBatch.assets[it - 1].key.serialNumber}"}""" } + "]}"

    fun publishRegistry(revision: Long = 1, assets: List<RegistryAsset> = RegistryTestBatch.assets) =
        server.setRegistry(assets.map { listOf(it.key.gtin, it.key.serialNumber, it.productionDateIso, it.assetId, it.productName) }, revision)

    fun publishHistory(revision: Long = 1, version: Int = 1) = server.setHistory(
        """{"type":"HIAI_ASSET_HISTORY","version":$version,"revision":$revision,"registry_revision":null,"generated_at_ms":1,"assets":[]}""", revision)

    override fun close() {
        server.close()
        // The next test starts as a new process would: no deactivation requested.
        MobileDeactivation.requested.value = false
    }

    companion object {
        /**
         * Activation key shared by the server user and activate.
         */
        const val KEY = "5f4dcc3b5aa765d61d8327deb882cf995f4dcc3b5aa765d61d8327deb882cf99"
        const val OPERATOR = "4711"
        const val PLAN = "6f1c1c0e-8a8f-4e4b-9b1a-0d2b5c7e9a11"
    }
}
