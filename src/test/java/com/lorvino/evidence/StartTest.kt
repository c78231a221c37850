/*
 * A fresh install without activation opens on the operator registration form.
 */
package com.lorvino.evidence

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test fun freshInstallReachesTheOperatorForm() {
        waitFor("Registrace pracovníka")
        waitFor("Uložit profil")
    }
}
