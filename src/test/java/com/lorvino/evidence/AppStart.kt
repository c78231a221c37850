package com.lorvino.evidence

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

// Starts the app as Android would, with the stand-ins of stubs/ running on this machine (README):
// prints the texts on screen and saves a picture of it to target/app-start.png.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // for GreenMail (MailFixture.kt)
class AppStart : AppTest() {
    private val mail = startMail()

    @After fun stopMail() = mail.stop()

    @Test fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        app.waitUntil(15_000) { app.onAllNodes(texts).fetchSemanticsNodes().size > 2 }
        app.onAllNodes(texts).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        val view = app.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/app-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
