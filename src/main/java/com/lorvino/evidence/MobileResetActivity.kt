/*
 * Runs a blocking reset screen for a pending `MobileDeactivation`. It waits for the earlier app
 * process, whose pid comes in the "main_pid" extra, to exit, then completes the deactivation and
 * relaunches `MainActivity` in a fresh task. The work runs on the IO dispatcher inside a
 * `LaunchedEffect` keyed on a retry counter. Any failure shows its message with a button that
 * bumps the counter and reruns the effect.
 */
package com.lorvino.evidence

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvino.evidence.ui.theme.HIAIEVIDENCETheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MobileResetActivity : ComponentActivity() {
    private fun stopPrevious(pid: Int) {
        // This rejects the -1 default for a missing extra, zero and this process's own pid; the
        // resulting IllegalStateException is caught and shown by the effect.
        check(pid > 0 && pid != Process.myPid())
        if (previousAlive(pid)) Process.killProcess(pid)
        // The loop polls up to 100 times at 50 ms, about five seconds, and returns as soon as the
        // process is gone.
        repeat(100) {
            if (!previousAlive(pid)) return
            Thread.sleep(50)
        }
        error("Původní proces nebyl ukončen")
    }

    // Signal 0 only probes whether the process still exists.
    private fun previousAlive(pid: Int) = try {
        Os.kill(pid, 0)
        true
    } catch (error: ErrnoException) {
        // ESRCH means no such process; any other errno is rethrown rather than read as "gone".
        if (error.errno == OsConstants.ESRCH) false else throw error
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The -1 default is used only when a deactivation is pending, where `stopPrevious` rejects
        // it.
        val previousPid = intent.getIntExtra("main_pid", -1)
        setContent {
            HIAIEVIDENCETheme {
                val retry = remember { mutableStateOf(0) }
                val error = remember { mutableStateOf<String?>(null) }
                // The empty handler swallows Back so the reset cannot be left midway.
                BackHandler {}
                // Each retry increment cancels and restarts this effect.
                LaunchedEffect(retry.value) {
                    error.value = null
                    try {
                        withContext(Dispatchers.IO) {
                            if (MobileDeactivation.isPending(this@MobileResetActivity)) {
                                stopPrevious(previousPid)
                                MobileDeactivation.finish(this@MobileResetActivity)
                            }
                        }
                        // This is reached only if the IO block did not throw; CLEAR_TASK drops
                        // this screen's task.
                        startActivity(Intent(this@MobileResetActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        finish()
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so a restart is not shown as an error.
                        throw exception
                    } catch (exception: Exception) {
                        // This fallback text is used when the exception has no message.
                        error.value = exception.message ?: "Deaktivace nedokončena"
                    }
                }
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("DEAKTIVACE PŮVODNÍ RODINY")
                    Text(error.value ?: "Odstraňuji původní data a potvrzuji deaktivaci…")
                    if (error.value != null) Button({ retry.value += 1 }) { Text("Zkusit znovu") }
                }
            }
        }
    }
}
