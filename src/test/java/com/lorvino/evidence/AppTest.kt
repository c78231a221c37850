package com.lorvino.evidence

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Rule

// Base of the screen tests: the stand-ins run (SyncFixture) before MainActivity starts as Android
// starts it; helpers wait for texts the app shows.
abstract class AppTest {
    internal val fixture = SyncFixture()
    val context = fixture.context
    val server = fixture.server
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun closeFixture() = fixture.close()

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        app.waitUntil(timeout) { app.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        app.onAllNodes(hasText(text, substring))[0]

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        node(text, substring).performScrollTo().performClick()
        app.waitForIdle()
    }
}
