package com.lorvino.evidence

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

// Base of the screen tests: the stand-ins run (SyncFixture) before MainActivity starts as Android
// starts it; helpers wait for texts the app shows.
abstract class AppTest {
    internal val fixture = SyncFixture()
    val context = fixture.context
    val server = fixture.server
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun closeFixture() {
        fixture.close()
        System.clearProperty("hiai.camera.frame")
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) = try {
        app.waitUntil(timeout) { app.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val shown = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ")
        throw AssertionError("\"$text\" not shown; the screen shows: $shown", e)
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        app.onAllNodes(hasText(text, substring))[0]

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    // A PNG of the code, centred with a quiet zone, as a camera frame or a picked picture.
    fun picture(text: String, format: BarcodeFormat = BarcodeFormat.DATA_MATRIX): File {
        val matrix = MultiFormatWriter().encode(text, format, 240, 240)
        val bitmap = Bitmap.createBitmap(matrix.width + 80, matrix.height + 80, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix[x, y]) bitmap.setPixel(x + 40, y + 40, Color.BLACK)
        return File.createTempFile("code", ".png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    // The GS1 text of a bed of the test batch's GTIN and date.
    fun bed(serial: String) = "\u001D01${RegistryTestBatch.GTIN}1125070921$serial"

    // Shows the camera stand-in the code.
    fun aim(text: String, format: BarcodeFormat = BarcodeFormat.DATA_MATRIX) = System.setProperty("hiai.camera.frame", picture(text, format).path)

    // A fresh fix from the GPS provider, as the device's location service gives it.
    fun gpsFix(accuracy: Float) = shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.08; longitude = 14.42; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    // Answers the document picker that the screen launched with the given file.
    fun pick(file: File) {
        app.waitForIdle()
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitForIdle()
    }
}
