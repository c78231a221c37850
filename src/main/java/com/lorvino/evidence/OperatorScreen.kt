/*
 * Decides which single screen the app shows for the current operator profile, and lets the
 * operator register or edit that profile. OperatorGate loads the profile from OperatorStore as a
 * Result and reloads it each time OperatorStore.changes emits a new value. A `when` then picks one
 * screen in priority order: activation QR, load-failure retry, QR scan, photo management, camera,
 * or the profile form. OperatorForm keeps draft copies of the fields keyed to the saved profile,
 * validates them on save, then passes them through onSave and onSaved. ProfileField draws one
 * labelled single-line input with its error text.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun OperatorGate(
    activity: ComponentActivity,
    modifier: Modifier = Modifier,
) {
    val store = remember(activity) { OperatorStore(activity) }
    // Keeping the load as a Result turns a thrown load error into the failure branch below instead
    // of a crash during composition; the state is keyed on store.
    var operator by remember(store) { mutableStateOf(runCatching { store.load() }) }
    val storeChange by OperatorStore.changes.collectAsState()
    // This also runs on first composition, so the profile is loaded again right after the initial
    // load above, and once more on every later change emission.
    LaunchedEffect(storeChange) { operator = runCatching { store.load() } }
    var editing by rememberSaveable { mutableStateOf(false) }
    var scanningQr by rememberSaveable { mutableStateOf(false) }
    var photoEditorIdentity by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, unlike the flags above, so this resets to true whenever the activity is
    // recreated and the activation QR screen comes back.
    var activating by remember { mutableStateOf(true) }
    // Null whenever there is no loaded profile; the photo branch opens only while the identity
    // recorded on request still equals this one, so a reloaded profile with another id or instance
    // closes the photo screen.
    val operatorIdentity = operator.getOrNull()?.let { profile ->
        "${profile.appInstanceId}:${profile.fields.operatorId}"
    }
    val activationRequired = MobileDeactivation.activationRequired(activity)
    // A deactivated install stays locked until it has both a profile and a user access token.
    val needsUserQrActivation = activationRequired && operator.getOrNull()?.let { profile ->
        runCatching { UserAccess.token(activity) }.getOrNull() != null
    } != true
    val saved = operator.getOrNull()
    // Branch order matters: activation is checked before load failure, so a failed load on a
    // deactivated install still shows activation rather than retry.
    when {
        // Cancelling only hides the QR screen behind a notice whose button sets activating back to
        // true.
        needsUserQrActivation -> if (activating) {
            UserQrScreen(
                activity = activity,
                modifier = modifier,
                existing = null,
                onImported = {
                    operator = Result.success(it)
                    scanningQr = false
                    editing = false
                },
                onClose = { activating = false },
            )
        } else Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("APLIKACE DEAKTIVOVÁNA")
            Button(onClick = { activating = true }) { Text("Aktivovat") }
        }
        operator.isFailure -> Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Profil pracovníka nelze načíst. Skenování je pozastaveno.",
                color = MaterialTheme.colorScheme.error,
            )
            // Retry calls load again directly; a renewed failure simply keeps this branch on
            // screen.
            Button(onClick = { operator = runCatching { store.load() } }) { Text("Zkusit znovu") }
        }
        // The scan flag is honoured only while editing or with no profile; with a saved profile
        // outside editing it is ignored and the camera shows instead.
        scanningQr && (editing || saved == null) -> UserQrScreen(
            activity = activity,
            modifier = modifier,
            existing = saved,
            onImported = {
                operator = Result.success(it)
                scanningQr = false
                editing = false
            },
            onClose = {
                operator = runCatching { store.load() }
                scanningQr = false
            },
        )
        // photoEditorIdentity starts null and saved is non-null here, so this matches only after
        // onManagePhoto stored the current identity.
        saved != null && editing && photoEditorIdentity == operatorIdentity ->
            OperatorPhotoScreen(saved, modifier) { photoEditorIdentity = null }
        saved != null && !editing -> CameraScreen(
            activity = activity,
            modifier = modifier,
            operator = saved,
            onEdit = {
                photoEditorIdentity = null
                editing = true
            },
        )
        else -> {
            // Back is intercepted only while editing an existing profile; during first
            // registration the system back action is left alone.
            BackHandler(enabled = saved != null && editing) {
                photoEditorIdentity = null
                editing = false
            }
            OperatorForm(
                profile = saved,
                modifier = modifier,
                onSave = { store.save(it) },
                onSaved = { updated ->
                    operator = Result.success(updated)
                    photoEditorIdentity = null
                    editing = false
                },
                onCancel = saved?.let {
                    {
                        photoEditorIdentity = null
                        editing = false
                    }
                },
                onManagePhoto = saved?.let {
                    { photoEditorIdentity = operatorIdentity }
                },
                onScan = { scanningQr = true },
            )
        }
    }
}

/**
 * Edits a draft of the operator fields and hands it to onSave only after validation passes, then
 * reports the stored result through onSaved.
 */
@Composable
private fun OperatorForm(
    profile: OperatorProfile?,
    modifier: Modifier,
    onSave: (OperatorFields) -> OperatorProfile,
    onSaved: (OperatorProfile) -> Unit,
    onCancel: (() -> Unit)?,
    onManagePhoto: (() -> Unit)?,
    onScan: () -> Unit,
) {
    // Keyed on profile, so a newly saved or reloaded profile object discards the drafts and
    // refills them from its fields.
    var id by rememberSaveable(profile) { mutableStateOf(profile?.fields?.operatorId.orEmpty()) }
    var firstName by rememberSaveable(profile) { mutableStateOf(profile?.fields?.firstName.orEmpty()) }
    var lastName by rememberSaveable(profile) { mutableStateOf(profile?.fields?.lastName.orEmpty()) }
    var phone by rememberSaveable(profile) { mutableStateOf(profile?.fields?.phone.orEmpty()) }
    var email by rememberSaveable(profile) { mutableStateOf(profile?.fields?.email.orEmpty()) }
    // Errors stay hidden until the first save attempt, so a blank registration form is not shown
    // in red.
    var showErrors by rememberSaveable(profile) { mutableStateOf(false) }
    var saveFailed by rememberSaveable(profile) { mutableStateOf(false) }
    val fields = OperatorFields(id, firstName, lastName, phone, email)
    val errors = if (showErrors) OperatorValidation.errors(fields) else emptyMap()

    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
        Text(
            if (profile == null) "Registrace pracovníka" else "Nastavení pracovníka",
            style = MaterialTheme.typography.titleLarge,
        )
        if (profile != null && onManagePhoto != null) {
            // Photo management is enabled only when the drafts equal the saved fields, so the
            // photo screen never opens with unsaved edits pending.
            val savedFields = fields == profile.fields
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OperatorPhotoAvatar(profile, Modifier.size(96.dp)) { Text("Bez fotky") }
                Button(
                    onClick = onManagePhoto,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = savedFields,
                ) { Text("Správa fotky") }
                if (!savedFields) {
                    Text(
                        "Nejdříve ulož nebo vrať změny profilu.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // A new registration can always scan; an existing profile can scan only with no pending
        // draft edits.
        val canScan = profile == null || fields == profile.fields
        Button(onClick = onScan, modifier = Modifier.fillMaxWidth(), enabled = canScan) {
            Text("Načíst zaměstnance QR")
        }
        if (!canScan) Text("Vrať rozepsané změny před načtením QR.")

        // A QR-configured profile is shown read-only; otherwise the editable manual form is shown.
        if (profile != null && profile.qrConfigured) {
            Text(if (profile.accessRevoked) "AKTIVACE ZRUŠENA" else if (profile.qrActive == true) "AKTIVNÍ" else "NEAKTIVNÍ")
            // Counts the event types the profile allows, for example "4/9" when allows returns
            // true for four of them.
            Text("Povoleno: ${EvidenceEventType.values().count(profile::allows)}/9")
            if (profile.permissionsMask == null) Text("Oprávnění dosud nenastavena.")
            Text("NUMER ID: ${profile.fields.operatorId}")
            Text("Jméno: ${profile.fields.firstName}")
            Text("Příjmení: ${profile.fields.lastName}")
            Text("Telefon: ${profile.fields.phone.ifEmpty { "–" }}")
            Text("E-mail: ${profile.fields.email.ifEmpty { "–" }}")
            Text(
                "Změny profilu se provádějí ve WIN a přenesou při SYNC.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "Ruční profil neumožňuje evidenční operace bez QR z WIN.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text("Pro ruční registraci je všech pět údajů povinných.", style = MaterialTheme.typography.bodySmall)
            // The ID can be typed only for a new registration; an existing profile keeps its ID
            // and shows it as text.
            if (profile == null) ProfileField("Numer ID", id, { id = it }, errors[OperatorField.ID], KeyboardType.Number)
            else Text("NUMER ID: $id")
            ProfileField("Jméno", firstName, { firstName = it }, errors[OperatorField.FIRST_NAME])
            ProfileField("Příjmení", lastName, { lastName = it }, errors[OperatorField.LAST_NAME])
            ProfileField("Telefon", phone, { phone = it }, errors[OperatorField.PHONE], KeyboardType.Phone)
            ProfileField("E-mail", email, { email = it }, errors[OperatorField.EMAIL], KeyboardType.Email)
            if (saveFailed) {
                Text("Profil nelze uložit. Zkus to znovu.", color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = {
                    showErrors = true
                    saveFailed = false
                    if (OperatorValidation.errors(fields).isEmpty()) {
                        try {
                            // onSaved runs only when onSave returns normally; any Exception from
                            // saving sets saveFailed and leaves the drafts as they were.
                            onSaved(onSave(fields))
                        } catch (e: Exception) {
                            saveFailed = true
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Uložit profil") }
        }
        // Shown only for an existing profile, since OperatorGate passes null during first
        // registration.
        onCancel?.let { TextButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("Zpět na skenování") } }
    }
}

@Composable
private fun ProfileField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    error: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A non-null error both marks the field invalid and shows the message as supporting text below
    // it.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}
