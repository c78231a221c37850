/*
 * Exposes loadReceipts to Compose as state that reloads on the IO dispatcher when the transfer
 * generation, the execution changes or the sync busy flag change.
 */
@file:JvmName("TaskStatusPresentationKt")

package com.lorvino.evidence

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberTaskReceipts(context: Context, operator: OperatorProfile): Map<String, String> {
    val transfer by TaskTransfer.state.collectAsState()
    val execution by TaskExecutionStore.changes.collectAsState()
    val sync by AndroidSync.state.collectAsState()

    // Changing the context, operator id or app instance id discards the old state, so receipts
    // start empty for the new operator.
    return key(context, operator.fields.operatorId, operator.appInstanceId) {
        val values = produceState<Map<String, String>>(emptyMap(), transfer.generation, execution, sync.busy) {
            // Keep the shown receipts while a sync is running.
            if (sync.busy && value.isNotEmpty()) return@produceState
            // An empty map still loads during a sync, so the first display is not held back.
            try {
                value = withContext(Dispatchers.IO) {
                    TaskStatusPresentation.loadReceipts(context, operator)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // On failure the existing entries are kept but downgraded, and an empty map stays
                // empty.
                value = value.mapValues { "NEPOTVRZENO" }
            }
        }
        values.value
    }
}
