/*
 * Lets the user enter a 64-character access key, configures sync with it on an IO thread, then
 * starts sync and returns home. A local busy flag and the busy field of AndroidSync.state both
 * lock the controls while work runs. The key field is cleared only after setup succeeds.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SyncSetupScreen(activity: ComponentActivity, modifier: Modifier, onHome: () -> Unit) {
    // st follows AndroidSync.state, so the device label and the enabled checks update whenever
    // sync changes state.
    val scope = rememberCoroutineScope();val st=AndroidSync.state.collectAsState();val token=remember{mutableStateOf("")};val busy=remember{mutableStateOf(false)};val msg=remember{mutableStateOf("")}
    // Back is always consumed; it only leaves the screen while no setup is running
    BackHandler{if(!busy.value)onHome()}
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
        TextButton(onClick=onHome,enabled=!busy.value){Text("Aplikace")}
        Text("NASTAVENÍ SYNC",style=MaterialTheme.typography.headlineSmall)
        Text("TEST ONLY");Text("evidence.example",style=MaterialTheme.typography.bodyMedium)
        Text("Zařízení: ${st.value.device?:"Nepřipojeno"}")
        OutlinedTextField(token.value,{token.value=it},label={Text("Přístupový klíč")},singleLine=true,enabled=!busy.value&&!st.value.busy,
            visualTransformation=PasswordVisualTransformation(),modifier=Modifier.fillMaxWidth())
        // busy is set before launch so a second tap cannot start another setup. The trimmed key is
        // captured first, so later typing does not change the running call.
        Button({busy.value=true;val t=token.value.trim();scope.launch{try{val name=withContext(Dispatchers.IO){AndroidSync.configure(activity,t)}
            // CancellationException is rethrown so that leaving the screen ends the coroutine
            // instead of showing its text as an error.
            token.value="";msg.value="Připojeno: $name";AndroidSync.start(activity);onHome()}catch(e:CancellationException){throw e}catch(e:Exception){
            // finally clears busy after success, failure or cancellation. The trimmed key must be
            // exactly 64 characters, so a 64-character key with stray spaces passes, while 63 or
            // 65 characters keep the button disabled.
            msg.value=e.message?:"Přístup nebyl nastaven."}finally{busy.value=false}}},enabled=!busy.value&&!st.value.busy&&token.value.trim().length==64,
            modifier=Modifier.fillMaxWidth()){Text("Připojit přístup")}
        if(msg.value.isNotEmpty())Text(msg.value)
        Text("Přístupový klíč je uložen šifrovaně v telefonu. Není součástí exportu evidence.",style=MaterialTheme.typography.bodySmall)
    }
}
