/*
 * Hosts the single Compose screen and chooses between two states. While a mobile deactivation is
 * requested or pending, it launches MobileResetActivity and shows a notice. Otherwise it hands the
 * screen to DatabaseStartupGate. The choice is recomputed on every recomposition, which the
 * requested flow drives.
 */
package com.lorvino.evidence

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.lorvino.evidence.ui.theme.HIAIEVIDENCETheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HIAIEVIDENCETheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                ) { innerPadding ->
                    val requested by MobileDeactivation.requested.collectAsState()
                    // Both the flow and isPending are read, so either source alone diverts the
                    // screen away from the database gate.
                    if (requested || MobileDeactivation.isPending(this@MainActivity)) {
                        // Keyed on Unit, so the reset activity starts once when this branch enters
                        // composition, not on every recomposition. It receives this process id
                        // under the main_pid extra.
                        LaunchedEffect(Unit) {
                            startActivity(
                                Intent(
                                    this@MainActivity,
                                    MobileResetActivity::class.java,
                                ).putExtra("main_pid", android.os.Process.myPid()),
                            )
                        }
                        Text(
                            text = "DEAKTIVACE – původní rodina se odstraňuje",
                            modifier = Modifier.padding(innerPadding),
                        )
                    } else {
                        // The padding and consumed insets keep the gate's content clear of the
                        // system bars under edge-to-edge.
                        DatabaseStartupGate(
                            activity = this@MainActivity,
                            modifier = Modifier
                                .padding(innerPadding)
                                .consumeWindowInsets(innerPadding),
                        )
                    }
                }
            }
        }
    }
}
