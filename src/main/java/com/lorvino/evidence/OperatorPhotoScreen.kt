/*
 * Shows and edits one operator's photo, and draws a small avatar of it elsewhere. The full screen
 * loads the stored photo into `view`, lets the user pick a JPEG or PNG, turns it into an unsaved
 * `preview`, and then either commits it or removes the stored photo through `commitPhoto`. The
 * `busy` and `picking` flags gate every action so that only one load, pick or write runs at a
 * time. After a successful write, the shared `photoGeneration` counter is bumped and sync is
 * started. Every `OperatorPhotoAvatar` keys its own load on that counter, so each one reloads.
 */
package com.lorvino.evidence

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pairs a photo record with its decoded bitmap. A null photo, or one whose `jpegBytes()` is null,
 * gives a view without an image. Decoding runs on the caller's thread.
 */
internal fun OperatorPhoto?.photoView(): PhotoView {
    val bytes = this?.jpegBytes()
    return PhotoView(this, bytes?.let { OperatorPhotoProcessor.decodeNormalized(it).asImageBitmap() })
}

/**
 * The full photo screen. `onClose` is called only when no operation is running and no preview is
 * pending.
 */
@Composable
fun OperatorPhotoScreen(
    profile: OperatorProfile,
    modifier: Modifier = Modifier,
    onClose: () -> Unit
) {
    // The application context is used so that the store and the later sync call do not hold on to
    // the activity.
    val context = LocalContext.current.applicationContext
    // A different profile gives a different identity, and every `remember(identity)` below then
    // starts from fresh state.
    val identity = remember(profile) { PhotoIdentity.from(profile) }
    val store = remember(context) { OperatorPhotoStore(context) }
    val scope = rememberCoroutineScope()

    // Starts as true, so all buttons stay disabled until the first load in the effect below
    // finishes.
    var busy by remember(identity) { mutableStateOf(true) }
    // A null value means the stored state is not verified. This differs from a loaded view that
    // has no photo, and the two cases show different texts and buttons.
    var view by remember(identity) { mutableStateOf<PhotoView?>(null) }
    // Holds a normalized JPEG that is not saved yet. While it is set, it is shown in place of the
    // stored image, and Back discards it.
    var preview by remember(identity) { mutableStateOf<PhotoPreview?>(null) }
    var message by remember(identity) { mutableStateOf<String?>(null) }
    var info by remember(identity) { mutableStateOf<String?>(null) }
    // Saveable so the flag survives recreation while the document picker is open.
    var picking by rememberSaveable(identity.operatorId, identity.appInstanceId) {
        mutableStateOf(false)
    }
    var confirmRemove by remember(identity) { mutableStateOf(false) }
    // Used only as an effect key: incrementing it restarts the load effect.
    var loadRequest by remember(identity) { mutableStateOf(0) }

    // A null `jpeg` removes the photo. The call is ignored while busy, while picking, or before
    // the state is verified, so two writes never overlap. The revision of the currently shown
    // photo is captured before the guard and passed to `savePhoto`.
    fun commitPhoto(jpeg: ByteArray?) {
        val expectedRevision = view?.photo?.revision
        if (busy || picking || view == null) return
        busy = true
        message = null
        info = null
        preview = null
        scope.launch {
            try {
                // On success, the screen shows the record returned by the save instead of
                // reloading it.
                view = withContext(Dispatchers.IO) {
                    commitScreenPhoto(store, identity, expectedRevision, jpeg)
                }
                info = if (jpeg == null) {
                    "Fotografie odstraněna."
                } else {
                    "Fotografie ověřena a uložena."
                }
                // `OperatorPhotoAvatar` keys its load on this counter, so every avatar fetches the
                // new photo.
                UserProfileSync.photoGeneration.value += 1L
                AndroidSync.start(context)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Clearing the view after a failed write leaves only the reload button, which
                // forces a fresh verified load before any further write.
                view = null
                message = "Zápis nebyl potvrzen. Obnov stav fotografie."
            } finally {
                busy = false
            }
        }
    }

    // Runs on first composition and again on each `loadRequest` increment. It clears every field
    // first, so stale images and messages never sit beside a new load.
    LaunchedEffect(store, identity, loadRequest) {
        busy = true
        view = null
        preview = null
        message = null
        info = null
        try {
            view = withContext(Dispatchers.IO) { loadScreenPhoto(store, identity) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed load leaves `view` null. This blocks both `commitPhoto` and the picker
            // result until a reload succeeds.
            message = "Uloženou fotografii nelze ověřit. Nebude přepsána."
        } finally {
            busy = false
        }
    }

    // `picking` is reset first on every result. A null `uri` means the user closed the picker
    // without choosing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        picking = false
        if (uri == null) return@rememberLauncherForActivityResult
        // State may have changed while the picker was open, for example a reload after recreation.
        // In that case the result is dropped with a message rather than kept for later.
        if (busy || view == null) {
            message = "Profil ještě není připraven. Vyber fotografii znovu."
            return@rememberLauncherForActivityResult
        }
        busy = true
        message = null
        info = null
        preview = null
        scope.launch {
            try {
                preview = withContext(Dispatchers.IO) {
                    // The source is read with a size bound and normalized to JPEG. It is then
                    // decoded once, both to check it and to draw it. Any failure in these steps
                    // ends in the single error message below.
                    val source = context.contentResolver.openInputStream(uri)?.use(PhotoInput::read)
                        ?: throw IllegalArgumentException("Zdroj fotografie není dostupný.")
                    val jpeg = OperatorPhotoProcessor.normalize(source)
                    val decoded = OperatorPhotoProcessor.decodeNormalized(jpeg)
                    PhotoPreview(jpeg, decoded.asImageBitmap())
                }
            } catch (_: Exception) {
                message = "Fotografii nelze ověřit. Vyber JPEG nebo PNG."
            } finally {
                busy = false
            }
        }
    }

    // Back does nothing while busy or picking. Otherwise the first press discards a pending
    // preview and the next press closes the screen.
    BackHandler {
        if (!busy && !picking) {
            if (preview != null) preview = null else onClose()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("HI-AI EVIDENCE", style = MaterialTheme.typography.headlineSmall)
        Text("FOTOGRAFIE PRACOVNÍKA", style = MaterialTheme.typography.titleLarge)
        Text("NUMER ID: ${identity.operatorId}")
        Text("${profile.fields.firstName} ${profile.fields.lastName}")

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A pending preview takes priority over the stored image.
            val shownImage = preview?.image ?: view?.image
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (shownImage != null) {
                    Image(
                        bitmap = shownImage,
                        contentDescription = if (preview != null) "Náhled fotografie" else "Uložená fotografie",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.size(192.dp)
                    )
                } else {
                    Text(if (view == null) "Stav fotografie není ověřen" else "Bez fotografie")
                }
            }

            if (busy) Text("Zpracovávám…")
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            val pendingPreview = preview
            val currentView = view
            // There are three states. A pending preview offers confirm or discard. A verified view
            // offers pick and remove. Otherwise, when idle, only a reload is offered.
            if (pendingPreview != null) {
                Text("NÁHLED – dosud neuloženo", style = MaterialTheme.typography.titleMedium)
                Text(
                    "JPEG · 256 × 256 px · ${pendingPreview.jpeg.size} B · bez EXIF"
                )
                Button(
                    onClick = { commitPhoto(pendingPreview.jpeg) },
                    enabled = !busy && !picking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("POTVRDIT A ULOŽIT FOTOGRAFII") }
                TextButton(
                    onClick = { preview = null },
                    enabled = !busy && !picking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ZRUŠIT NÁHLED") }
            } else if (currentView != null) {
                Text("Revize fotografie: ${currentView.photo?.revision?.toString() ?: "–"}")
                currentView.photo?.sha256?.let { digest ->
                    Text("SHA-256: $digest", style = MaterialTheme.typography.bodySmall)
                }
                Button(
                    onClick = {
                        picking = true
                        message = null
                        info = null
                        try {
                            // `picking` was set before the launch so the buttons disable at once.
                            // If the launch throws, the flag is reset so the screen does not stay
                            // locked.
                            picker.launch(arrayOf("image/jpeg", "image/png"))
                        } catch (_: Exception) {
                            picking = false
                            message = "Výběr souboru nelze otevřít."
                        }
                    },
                    enabled = !busy && !picking,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (currentView.photo?.hasPhoto == true) "ZMĚNIT FOTOGRAFII" else "VLOŽIT FOTOGRAFII")
                }
                if (currentView.photo?.hasPhoto == true) {
                    TextButton(
                        onClick = { confirmRemove = true },
                        enabled = !busy && !picking,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("ODSTRANIT FOTOGRAFII") }
                }
            } else if (!busy && !picking) {
                Button(
                    onClick = {
                        busy = true
                        loadRequest += 1
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("OBNOVIT STAV") }
            }
        }

        // Does the same as the Back handler, but is shown disabled instead of silently ignoring
        // the press.
        Button(
            onClick = { if (preview != null) preview = null else onClose() },
            enabled = !busy && !picking,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (preview != null) "ZPĚT BEZ ULOŽENÍ" else "ZPĚT DO PROFILU") }
    }

    // Removal goes through the same guarded `commitPhoto` path, with a null JPEG.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Odstranit fotografii?") },
            text = {
                Text("Fotografie bude lokálně označena jako smazaná a odešle se při další synchronizaci.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    commitPhoto(null)
                }) { Text("ODSTRANIT") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("ZRUŠIT") }
            }
        )
    }
}

/**
 * A compact photo that falls back to the caller's content while loading, when there is no photo,
 * or after a failed load. It reloads whenever the shared photo generation changes.
 */
@Composable
fun OperatorPhotoAvatar(
    profile: OperatorProfile,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val identity = remember(profile) { PhotoIdentity.from(profile) }
    val store = remember(context) { OperatorPhotoStore(context) }
    var view by remember(identity) { mutableStateOf<PhotoView?>(null) }
    var failed by remember(identity) { mutableStateOf(false) }
    // Collecting the counter lets a write made on the photo screen trigger a reload here.
    val generation by UserProfileSync.photoGeneration.collectAsState()

    // Unlike the screen, a failed load here only raises the `failed` flag. The fallback stays
    // visible and a small error label is added below it.
    LaunchedEffect(store, identity, generation) {
        view = null
        failed = false
        try {
            view = withContext(Dispatchers.IO) { loadAvatarPhoto(store, identity) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // `view` is reset to null at the start of each load, so the fallback shows until the new
        // image is decoded.
        view?.image?.let {
            Image(it, "Fotografie pracovníka", modifier, contentScale = ContentScale.Fit)
        } ?: fallback()
        if (failed) {
            Text("Foto nelze ověřit", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}
