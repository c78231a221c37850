package com.lorvino.evidence

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupScreensTest : AppTest() {
    init { fixture.activate() }

    @Test fun gpsMeasuredAndCancelled() {
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click("Změřit GPS")
        waitFor("Získávám novou polohu", substring = true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.19; longitude = 16.61; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor("POLOHA ZÍSKÁNA")
        click("ZAVŘÍT")
        click("Změřit GPS")
        click("ZRUŠIT")
        app.waitUntil(5_000) { app.onAllNodes(androidx.compose.ui.test.hasText("GPS MĚŘENÍ")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun testRegistryBatchLoadsTenAssets() {
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        click("ZOBRAZIT TEST REGISTRU")
        click("POTVRDIT TEST")
        waitFor("TEST REGISTR: 10/10 ověřeno. Nové: 10", substring = true)
    }

    @Test fun databaseProbeWrittenAndEvidencePagedThrough() {
        val identity = (Gs1Parser.parse("01${RegistryTestBatch.GTIN}1125070921${RegistryTestBatch.assets[0].key.serialNumber}") as Gs1Parser.Result.Success).identity
        val operator = OperatorStore(context).load()!!
        repeat(12) {
            val record = EvidenceRecord.create(identity, null, 1_700_000_000_000 + it, "Europe/Prague", operator, EvidenceLocation.Unavailable(LocationStatus.NO_PERMISSION))
            DatabaseEngine(context).writeEvidence(EventWriteRecord(record, EventDetails(EvidenceEventType.E09, null)))
        }
        click("TEST DATABÁZE")
        click("ZÁPIS + OPĚTOVNÉ OTEVŘENÍ")
        waitFor("Čas zápisu", substring = true)
        click("ČÍST EVIDENCI")
        waitFor("ZÁZNAM 10")
        click("DALŠÍ")
        waitFor("ZÁZNAM 12")
        waitFor("Stránka 2", substring = true)
    }

    @Test fun deactivateCommandEndsOnTheActivationScreen() {
        server.command(fixture.device, "DEACTIVATE")
        waitFor("DEAKTIVACE – původní rodina se odstraňuje", timeout = 30_000)
        val reset = shadowOf(app.activity).nextStartedActivity
        // The earlier app process that the reset ends: a process of this machine.
        val previous = ProcessBuilder("sleep", "60").start()
        val resetActivity = Robolectric.buildActivity(MobileResetActivity::class.java, Intent(reset).putExtra("main_pid", previous.pid().toInt())).setup().get()
        val relaunch = (1..300).firstNotNullOfOrNull { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); shadowOf(resetActivity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, relaunch?.component?.className)
        assertFalse(previous.isAlive)
        assertNull(UserAccess.token(context))
        MobileDeactivation.requested.value = false // the relaunched process starts without the flag
        waitFor("NAČÍST NASTAVENÍ Z QR")
    }
}

@RunWith(RobolectricTestRunner::class)
class AccessKeyTest : AppTest() {
    init { OperatorStore(context).save(OperatorFields("815", "Petr", "Malý", "+420 777 123 456", "petr@example.cz")) }

    @Test fun accessKeyOf64CharactersConnectsTheDevice() {
        val key = "a1".repeat(32)
        server.addAccessKey(key, "815")
        click("NASTAVENÍ SYNC")
        node("Přístupový klíč").performTextInput(key.dropLast(1))
        node("Připojit přístup").assertIsNotEnabled()
        node("Přístupový klíč").performTextInput(key.takeLast(1))
        node("Připojit přístup").assertIsEnabled()
        click("Připojit přístup")
        waitFor("SYNC OK", substring = true, timeout = 30_000)
        click("NASTAVENÍ SYNC")
        waitFor("Zařízení: ${server.device(key)}")
    }
}
