/*
 * Renders the operator's task cards: a home panel with one count tile per task kind, and a full
 * screen that moves from a kind-filtered list to a plan detail and then to the execution screen.
 * Both composables load on the IO dispatcher from TaskStore and TaskExecutionStore, reduce each
 * run to its RunState, and reload whenever either store's change counter or the sync busy flag
 * changes. The screen's navigation lives in local state. A selected plan id shows the detail, an
 * execution plan id replaces the whole screen with TaskExecutionScreen, and a registry key opens
 * the asset history dialog. Back presses leave the detail first and only then call onClose.
 */
package com.lorvino.evidence

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unwraps context wrappers until the hosting activity is found.
private fun Context.taskActivity(): ComponentActivity? {
    var current = this
    while (current is ContextWrapper) {
        // This check must come before unwrapping, because an Activity is itself a ContextWrapper
        // and would otherwise be skipped.
        if (current is ComponentActivity) {
            return current
        }
        val base = current.baseContext
        // A wrapper whose base is itself would make the loop spin forever, so the search ends
        // there with null; a context that is not a wrapper also ends with null.
        if (base === current) {
            return null
        }
        current = base
    }
    return null
}

/**
 * The when is exhaustive over TaskKind, so adding a kind forces a color choice here; the color is
 * used for the home tiles, the selected tab and the detail header.
 */
private fun taskColor(kind: TaskKind): Color = when (kind) {
    TaskKind.BTK -> Color(0xFF287A65)
    TaskKind.SERVIS -> Color(0xFF287A65)
    TaskKind.INVENTURA -> Color(0xFF475569)
}

@Composable
private fun TaskSyncNotice() {
    // Both flows are global, so every screen that shows this notice recomposes when a sync or
    // transfer updates its messages.
    val androidState by AndroidSync.state.collectAsState()
    val transfer by TaskTransfer.state.collectAsState()
    Text(
        androidState.taskMessage,
        color = if (androidState.taskMessage.startsWith("ÚKOLY NEPOTVRZENY")) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = MaterialTheme.typography.bodySmall,
    )
    Text(transfer.resultMessage, style = MaterialTheme.typography.bodySmall)
    Text(transfer.historyMessage, style = MaterialTheme.typography.bodySmall)
}

/**
 * Shows, for each task kind, how many approved plans still have an open run, plus a load-failure
 * line and the sync notice; a tile click hands the kind to onOpen.
 */
@Composable
fun TaskHomePanel(
    operator: OperatorProfile,
    onOpen: (TaskKind) -> Unit,
) {
    val context = LocalContext.current
    // Stores are remembered per context, so recompositions reuse one instance and the `store`
    // effect key stays stable.
    val store = remember(context) { TaskStore(context) }
    val executionStore = remember(context) { TaskExecutionStore(context) }
    // The change counters are read only to serve as effect keys; any write to either store reruns
    // the load below.
    val executionVersion by TaskExecutionStore.changes.collectAsState()
    val taskVersion by TaskStore.changes.collectAsState()
    val syncState by AndroidSync.state.collectAsState()
    // Keyed on the operator id, so switching operator resets plans to null and the tiles show "…"
    // until the new load lands.
    var plans by remember(operator.fields.operatorId) { mutableStateOf<List<TaskSummary>?>(null) }
    var executionStates by remember(operator.appInstanceId) { mutableStateOf<Map<String, RunState>>(emptyMap()) }
    var failed by remember { mutableStateOf(false) }
    // Busy is a key, so the load runs both when a sync starts and when it ends, picking up plans
    // the sync delivered.
    LaunchedEffect(store, operator.fields.operatorId, taskVersion, executionVersion, syncState.busy) {
        try {
            // Plans and run states are read in one IO block, so the counts come from a single pass
            // over both stores.
            val (summaries, states) = withContext(Dispatchers.IO) {
                val allPlans = store.list(operator.fields.operatorId)
                // The run state of every plan this operator started on this app instance.
                val allStates = executionStore.states(operator)
                allPlans to allStates
            }
            plans = summaries
            executionStates = states
            failed = false
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a key change cancelling this load is not reported
            // as a failure.
            throw error
        } catch (_: Exception) {
            // Clearing plans makes every count null, and failed then shows "!" on every tile
            // instead of a stale number.
            plans = null
            failed = true
        }
    }
    Text("MOJE ÚKOLY", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TaskKind.entries.forEach { kind ->
            val count = plans?.count {
                it.kind == kind &&
                    it.status == TaskStatus.APPROVED &&
                    executionStates[it.id] !in setOf(RunState.FINISHED, RunState.CANCELLED)
            }
            // Failure outranks any count; before the first load completes, plans is null and the
            // tile shows "…".
            val value = when {
                failed -> "!"
                count != null -> count.toString()
                else -> "…"
            }
            Button(
                onClick = { onOpen(kind) },
                Modifier
                    .weight(1f)
                    .heightIn(min = 90.dp),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = taskColor(kind),
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(4.dp, 8.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text(kind.label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
                    // A missing permission does not disable the tile; it still opens the screen
                    // and only adds this label.
                    if (!operator.allows(kind.event)) {
                        Text("Nepovoleno", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
    if (failed) {
        Text("Kartotéku úkolů nelze načíst.", color = MaterialTheme.colorScheme.error)
    }
    TaskSyncNotice()
}

/**
 * Full task screen, with three modes chosen by local state: the execution screen when execution is
 * set, the plan detail when selected is set, and otherwise the kind tabs with the filtered list.
 */
@Composable
fun TaskScreen(
    modifier: Modifier,
    operator: OperatorProfile,
    initialKind: TaskKind,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember(context) { TaskStore(context) }
    val executionStore = remember(context) { TaskExecutionStore(context) }
    val executionVersion by TaskExecutionStore.changes.collectAsState()
    val taskVersion by TaskStore.changes.collectAsState()
    val syncState by AndroidSync.state.collectAsState()
    val receiptLabels = rememberTaskReceipts(context, operator)
    // Keyed on initialKind, so a new kind from the caller resets the selected tab; later tab
    // clicks only change local state.
    var kind by remember(initialKind) { mutableStateOf(initialKind) }
    var plans by remember { mutableStateOf<List<TaskSummary>>(emptyList()) }
    var detail by remember { mutableStateOf<TaskExecutionView?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }
    var execution by remember { mutableStateOf<String?>(null) }
    var executionStates by remember { mutableStateOf<Map<String, RunState>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var registryKey by remember { mutableStateOf<RegistryKey?>(null) }
    // A counter with no meaning of its own; incrementing it is the only way the retry button can
    // rerun the load effect.
    var reload by remember { mutableStateOf(0) }
    // Selected and execution are keys, so opening a plan, leaving the detail or returning from
    // execution all reload the list and detail.
    LaunchedEffect(store, operator.fields.operatorId, taskVersion, executionVersion, selected, execution, syncState.busy, reload) {
        // Loading stays true for the whole run and disables every open and start button, so no
        // navigation happens against half-loaded data.
        loading = true
        error = null
        try {
            val (listed, current, states) = withContext(Dispatchers.IO) {
                val allPlans = store.list(operator.fields.operatorId)
                // The detail is opened only for a selected plan, read without starting its run;
                // with no selection, current is null and the previous detail is dropped.
                val open = selected?.let {
                    executionStore.view(it, operator)
                }
                Triple(allPlans, open, executionStore.states(operator))
            }
            plans = listed
            detail = current
            executionStates = states
        } catch (error: CancellationException) {
            // Rethrown so that cancellation by a key change skips the error path; finally still
            // clears loading.
            throw error
        } catch (_: Exception) {
            // On failure, plans and executionStates keep their last values and only the detail is
            // cleared, so the list stays usable offline.
            error = "Kartotéku úkolů nelze načíst."
            detail = null
        } finally {
            loading = false
        }
    }
    // Looked up on every composition; execution needs the hosting activity, and without one a
    // fallback with a way back is shown.
    val activity = context.taskActivity()
    // Execution mode replaces the whole screen, and the return skips everything below, so the
    // BackHandler here is not composed while it is shown.
    execution?.let { planId ->
        if (activity == null) {
            Column(modifier.padding(16.dp)) {
                Text("Aktivita scanneru není dostupná.")
                TextButton({ execution = null }) { Text("Zpět") }
            }
        } else {
            // Closing clears execution, which is an effect key, so the list and detail reload with
            // the run's new state.
            TaskExecutionScreen(activity, modifier, operator, planId) { execution = null }
        }
        return
    }
    // Same two-step logic as the arrow button: first drop the selection and its detail, then close
    // the screen.
    BackHandler(enabled = true) {
        if (selected != null) {
            selected = null
            detail = null
        } else {
            onClose()
        }
    }
    Column(
        modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton({
                if (selected != null) {
                    selected = null
                    detail = null
                } else {
                    onClose()
                }
            }) {
                Text("←")
            }
            Text("HI-AI EVIDENCE", Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.labelLarge)
        }
        Text("MOJE ÚKOLY", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "ID ${operator.fields.operatorId} – ${operator.fields.firstName} ${operator.fields.lastName}",
            style = MaterialTheme.typography.bodySmall,
        )
        TaskSyncNotice()
        if (loading) {
            Text("Načítám…", style = MaterialTheme.typography.bodySmall)
        }
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Retry only bumps the counter; the effect then clears the error and loads again.
            TextButton(onClick = { reload += 1 }) { Text("Zkusit znovu") }
        }
        // Copied into a local val so the delegated property can be smart-cast and checked once.
        val current = detail
        if (selected != null) {
            // The detail is shown only once it matches the selected plan and loaded without error.
            if (current != null && current.plan.id == selected && error == null) {
                val plan = current.plan
                val running = current.run
                TaskPlanDetail(
                    current,
                    Modifier.weight(1f),
                    receiptLabels[plan.id],
                ) { registryKey = it }
                // The receipt label appears only for closed runs, the same states that offer the
                // view button below.
                if (running?.status in setOf(RunState.FINISHED, RunState.CANCELLED)) {
                    Text(TaskStatusPresentation.receiptLabel(receiptLabels[plan.id]))
                }
                // Closed runs are checked before plan cancellation and permission, so a finished
                // run of a cancelled plan, or one the operator may no longer start, can still be
                // viewed.
                if (running?.status == RunState.FINISHED || running?.status == RunState.CANCELLED) {
                    Button(
                        onClick = { execution = plan.id },
                        Modifier.fillMaxWidth(),
                        enabled = !loading,
                    ) { Text("ZOBRAZIT") }
                } else if (plan.status == TaskStatus.CANCELLED) {
                    Text("Plán je zrušený.", color = MaterialTheme.colorScheme.error)
                    if (running?.status == RunState.ACTIVE) {
                        Button(
                            onClick = { execution = plan.id },
                            Modifier.fillMaxWidth(),
                            enabled = !loading,
                        ) { Text("POKRAČOVAT V ÚKOLU") }
                    }
                } else if (!operator.allows(plan.kind.event)) {
                    Text("Realizace není povolena.", color = MaterialTheme.colorScheme.error)
                } else {
                    Button(
                        onClick = { execution = plan.id },
                        Modifier.fillMaxWidth(),
                        enabled = !loading,
                    ) {
                        // An active run gets the continue label; any other state gets a start
                        // label chosen by plan kind.
                        Text(
                            if (running?.status == RunState.ACTIVE) {
                                "POKRAČOVAT V ÚKOLU"
                            } else {
                                when (plan.kind) {
                                    TaskKind.INVENTURA -> "ZAHÁJIT INVENTURU"
                                    TaskKind.BTK -> "ZAHÁJIT BTK"
                                    TaskKind.SERVIS -> "ZAHÁJIT SERVIS"
                                }
                            },
                        )
                    }
                }
            }
            OutlinedButton({ selected = null; detail = null }, Modifier.fillMaxWidth()) { Text("Zpět") }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Kind tabs: the selected tab uses the kind color, and the others use the neutral
                // surface colors.
                TaskKind.entries.forEach { item ->
                    Button(
                        { kind = item },
                        Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (kind == item) taskColor(item) else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (kind == item) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                        contentPadding = PaddingValues(4.dp),
                    ) { Text(item.label, style = MaterialTheme.typography.labelSmall) }
                }
            }
            if (!operator.allows(kind.event)) {
                Text(
                    "Pro tento typ úkolů nemáš oprávnění k realizaci.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The "none" text needs loading finished and no error, so it does not flash while
            // loading or hide the error.
            val filtered = plans.filter { it.kind == kind }
            if (!loading && error == null && filtered.isEmpty()) {
                Text("Žádné úkoly.")
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Plan ids key the items, so the list keeps item identity across reloads.
                items(filtered, key = { it.id }) { plan ->
                    TaskListCard(plan, executionStates[plan.id], receiptLabels[plan.id], !loading) {
                        selected = plan.id
                    }
                }
            }
            Text(
                "Úkoly jsou doručovány automaticky při SYNC. Lokální kartotéka funguje offline.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The dialog is composed after the column, so it can open over the detail view.
    registryKey?.let { selectedKey ->
        AssetHistoryDialog(operator, selectedKey) { registryKey = null }
    }
}

/**
 * Run outcome outranks plan status. For example, a cancelled plan with a finished run shows the
 * finished label, a cancelled plan with an active run shows cancelled, and an approved plan with
 * no run falls to the default label.
 */
internal fun taskStatusLabel(plan: TaskStatus, run: RunState?, receipt: String?): String = when {
    run == RunState.CANCELLED -> "UZAVŘENO PO ZRUŠENÍ"
    run == RunState.FINISHED -> TaskFixPolicy.finishedLabel(receipt)
    plan == TaskStatus.CANCELLED -> "ZRUŠENÝ"
    run == RunState.ACTIVE -> "ROZPRACOVÁNO"
    else -> "NOVÝ"
}

/**
 * One list row with title, status label, date, item count and revision; the open button obeys
 * enabled, which is off while loading.
 */
@Composable
internal fun TaskListCard(
    plan: TaskSummary,
    run: RunState?,
    receipt: String?,
    enabled: Boolean,
    onOpen: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text(plan.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                taskStatusLabel(plan.status, run, receipt),
                color = if (plan.status == TaskStatus.CANCELLED) MaterialTheme.colorScheme.error else Color(0xFF16803C),
                fontWeight = FontWeight.SemiBold,
            )
            Text("Termín: ${plan.plannedDate}")
            Text("Položky: ${plan.itemCount} | Revize: ${plan.revision}")
            OutlinedButton(onOpen, Modifier.fillMaxWidth(), enabled = enabled) { Text("Otevřít") }
        }
    }
}

/**
 * Detail view: a header in the kind color, the plan fields, counters of planned, found and missing
 * items, and one button per item that opens its registry history.
 */
@Composable
private fun TaskPlanDetail(
    current: TaskExecutionView,
    modifier: Modifier,
    receipt: String?,
    onRegistry: (RegistryKey) -> Unit,
) {
    val plan = current.plan
    LazyColumn(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Surface(
                Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = taskColor(plan.kind),
                contentColor = Color.White,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${plan.kind.label} – ${plan.kind.event.code}", fontWeight = FontWeight.Bold)
                    Text(plan.title, style = MaterialTheme.typography.titleLarge)
                    Text(taskStatusLabel(plan.status, current.run?.status, receipt))
                }
            }
        }
        item {
            // The incomplete warning needs a finished run, a kind other than INVENTURA and at
            // least one missing item.
            if (current.run?.status == RunState.FINISHED && plan.kind != TaskKind.INVENTURA && current.missing.isNotEmpty()) {
                Text("NEÚPLNÝ ÚKOL – zbývá ${current.missing.size}", color = MaterialTheme.colorScheme.error)
            }
            Text("Termín: ${plan.plannedDate}")
            Text("Pracovník: ${plan.operatorId}")
            Text("Revize: ${plan.revision}")
            Text("UUID: ${plan.id}", style = MaterialTheme.typography.bodySmall)
            if (plan.note.isNotEmpty()) {
                Text("Zadání:", fontWeight = FontWeight.Bold)
                Text(plan.note)
            }
            // Shown only when the plan carries a cancel reason.
            plan.cancelReason?.let { Text("Důvod zrušení: $it", color = MaterialTheme.colorScheme.error) }
        }
        item {
            Surface(
                Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The three counters come from different sources: the plan's own item list,
                    // and the found and missing collections of the execution view.
                    TaskKpi("PLÁN", plan.items.size.toString())
                    TaskKpi("HOTOVO", current.found.size.toString())
                    TaskKpi("ZBÝVÁ", current.missing.size.toString())
                }
            }
        }
        item {
            Text("POLOŽKY", fontWeight = FontWeight.Bold)
        }
        // LazyColumn keys must be unique, so every item's gtin and serial number pair must be
        // unique within the plan.
        items(plan.items, key = { "${it.gtin}:${it.serialNumber}" }) { item ->
            Button({ onRegistry(item) }, Modifier.fillMaxWidth()) {
                Text("${item.gtin}:${item.serialNumber}")
            }
        }
    }
}

/**
 * A single counter cell, with the value above its label.
 */
@Composable
private fun TaskKpi(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}
