/*
 * Lets the user pick, add, edit and delete viewer profiles and choose their avatars before
 * entering the rest of the app. ProfilesScreen collects the profile list and master-PIN settings
 * from ProfileStore and owns the dialog states. The grid tiles only write those states (pinTarget,
 * editPinTarget, editing), and the screen then shows the matching PinDialog or
 * ProfileEditorDialog. A passed PIN either activates the profile and calls onEnter, or opens the
 * editor. The editor keeps a draft in its own states, and its camera and gallery launchers hand
 * the chosen picture to store helpers that write into that draft avatar.
 */
package live.xproject.xplay.ui.profiles

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** Profile selection screen. Selecting a profile activates it and enters the app, asking for a PIN when one is set. */
@Composable
fun ProfilesScreen(onEnter: () -> Unit) {
    // Both this screen and the editor dialog take their store from ServiceLocator.profiles.
    val store = ServiceLocator.profiles
    val scope = rememberCoroutineScope()
    // Until the first emission the list is empty, so the grid shows only the add tile. The State
    // object itself is passed to the grid builder, so reads there follow later emissions.
    val profilesState = store.profiles.collectAsStateWithLifecycle(initialValue = emptyList())
    val profiles by profilesState
    // The defaults false and "" mean no master PIN applies before the store emits: onSelect and
    // onEdit need it both enabled and non-empty, and the PIN dialogs never match an empty master
    // PIN.
    val masterPinEnabledState = store.masterPinEnabled.collectAsStateWithLifecycle(initialValue = false)
    val masterPinState = store.masterPin.collectAsStateWithLifecycle(initialValue = "")
    val masterPin by masterPinState

    // Each of these three holds the profile that a dialog is open for, and null means closed.
    // pinTarget guards entering, editPinTarget guards opening the editor, and editing is the
    // profile in the editor.
    val pinTargetState = remember { mutableStateOf<Profile?>(null) }
    var pinTarget by pinTargetState
    val editingState = remember { mutableStateOf<Profile?>(null) }
    var editing by editingState
    val editPinTargetState = remember { mutableStateOf<Profile?>(null) }
    var editPinTarget by editPinTargetState
    var showAdd by remember { mutableStateOf(false) }

    // onEnter runs only after setActive returns inside the coroutine, so navigation follows the
    // activation call rather than racing it.
    fun enterProfile(p: Profile) {
        scope.launch {
            store.setActive(p.id)
            onEnter()
        }
    }

    // make sure at least one profile exists
    LaunchedEffect(Unit) { store.ensureDefault() }

    Box(Modifier.fillMaxSize().background(XBg), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.whos_watching),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(28.dp))
            // With a 560dp width minus 48dp of side padding, 512dp remain. 120dp minimum cells
            // with 8dp spacing fit four columns (4*120+3*8=504); a fifth would need 632dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp),
                modifier = Modifier.width(560.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The dialog states go in as MutableState objects, so a tile can open this
                // screen's PIN or editor dialog by writing one. The result is applied to this grid
                // scope.
                ProfilesGridContent(
                    profilesState, masterPinEnabledState, masterPinState, scope, store, onEnter,
                    editingState, editPinTargetState, pinTargetState,
                )(this)
                // The add tile follows the profile tiles and is dropped at six profiles: with five
                // profiles it shows, with six it does not.
                if (profiles.size < 6) item { AddAvatar { showAdd = true } }
            }
        }
    }

    // PinDialog stays composed while pinTarget is non-null. Clearing it on dismiss or success
    // removes the dialog and its typed input, so the next attempt starts empty. A code passes when
    // it equals the profile's own PIN or the master PIN, and an empty PIN on either side never
    // matches.
    pinTarget?.let { target ->
        PinDialog(
            title = stringResource(R.string.enter_pin),
            onDismiss = { pinTarget = null },
            onVerify = { pin ->
                (target.pin.isNotEmpty() && pin == target.pin) || (masterPin.isNotEmpty() && pin == masterPin)
            },
            onSuccess = { pinTarget = null; enterProfile(target) },
        )
    }
    // Same check as the entry dialog, but success hands the profile to the editor instead of
    // entering it.
    editPinTarget?.let { target ->
        PinDialog(
            title = stringResource(R.string.enter_pin),
            onDismiss = { editPinTarget = null },
            onVerify = { pin ->
                (target.pin.isNotEmpty() && pin == target.pin) || (masterPin.isNotEmpty() && pin == masterPin)
            },
            onSuccess = { editPinTarget = null; editing = target },
        )
    }
    // The draft gets a fresh id from newId and a random colour from avatarColors. Kotlin's
    // random() throws on an empty list.
    if (showAdd) {
        // canDelete false hides the Delete button. onSave starts the upsert and closes the dialog
        // at once, without waiting for the store call.
        ProfileEditorDialog(
            profile = Profile(id = store.newId(), name = "", color = store.avatarColors.random(), isKids = false, pin = ""),
            list = store.avatarColors, canDelete = false,
            onDismiss = { showAdd = false },
            onSave = { scope.launch { upsertProfile(store, it) }; showAdd = false },
            onDelete = {},
        )
    }
    // The profile with id "main" can never be deleted here, because canDelete is false for it.
    // Both save and delete close the editor immediately while the store call runs in the launched
    // coroutine.
    editing?.let { cur ->
        ProfileEditorDialog(
            profile = cur, list = store.avatarColors, canDelete = cur.id != "main",
            onDismiss = { editing = null },
            onSave = { scope.launch { upsertProfile(store, it) }; editing = null },
            onDelete = { scope.launch { deleteProfile(store, cur) }; editing = null },
        )
    }
}

/**
 * The avatar string picks the look. A "fig:" prefix names a bundled figure, any other non-blank
 * text is read as a file path, and a blank string falls back to the initial letter on the profile
 * colour.
 */
@Composable
fun ProfileAvatarImage(p: Profile, size: Dp) {
    val shape = CircleShape
    when {
        p.avatar.startsWith("fig:") -> {
            // A null from Avatars.resFor falls back to the initial letter. At a size of 96dp the
            // figure icon is 96*0.62 = 59.52dp.
            val res = Avatars.resFor(p.avatar.removePrefix("fig:"))
            Box(Modifier.size(size).background(Color(p.color), shape), contentAlignment = Alignment.Center) {
                if (res != null) {
                    Icon(painterResource(res), null, modifier = Modifier.size(size * 0.62f),
                        tint = Color.White)
                } else Text(p.name.trim().take(1).uppercase().ifBlank { "?" }, color = Color.White,
                    fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
            }
        }
        // The image is loaded from a local file and cropped to fill the square before the circular
        // clip.
        p.avatar.isNotBlank() -> coil.compose.AsyncImage(
            model = java.io.File(p.avatar), contentDescription = null,
            modifier = Modifier.size(size).clip(shape), contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
        else -> Box(Modifier.size(size).background(Color(p.color), shape), contentAlignment = Alignment.Center) {
            // The name is trimmed and its first character uppercased, with "?" when the name is
            // blank. For example, " anna " gives "A", drawn at 96*0.42 = 40.32sp for a 96dp
            // avatar.
            Text(p.name.trim().take(1).uppercase().ifBlank { "?" }, color = Color.White,
                fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun ProfileAvatar(p: Profile, onClick: () -> Unit, onEditClick: () -> Unit) {
    // The 120dp width matches the grid's minimum cell size.
    Column(Modifier.width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier, contentAlignment = Alignment.Center) {
            // Clicking the main circle selects the profile. In this file tvFocusBorder is always
            // given half the box size in dp (48 for 96dp, 14 for 28dp).
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape).tvFocusBorder(48).clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                ProfileAvatarImage(p, 96.dp)
            }
            // The kids badge sits bottom-left. The lock below shows only for non-kids profiles
            // with their own PIN, so a profile gated only by the master PIN shows no lock.
            if (p.isKids) {
                Box(
                    Modifier.align(Alignment.BottomStart).size(30.dp).background(Color(0xFF19C37D), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.ChildCare, null, modifier = Modifier.size(18.dp), tint = Color.White) }
            }
            if (!p.isKids && p.pin.isNotEmpty()) {
                Box(
                    Modifier.align(Alignment.BottomEnd).size(28.dp).background(XSurfaceElevated, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Lock, null, modifier = Modifier.size(15.dp), tint = XMuted) }
            }
            // Drawn last in the Box, the edit button lies above the main circle, and its taps go
            // to onEditClick rather than onClick.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).size(28.dp).background(XSurface, CircleShape)
                    .tvFocusBorder(14).clickable(onClick = onEditClick),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Edit, null, modifier = Modifier.size(15.dp), tint = XMuted) }
        }
        Spacer(Modifier.height(10.dp))
        // A blank name shows "-". One line only, so a long name cannot grow the tile.
        Text(p.name.ifBlank { "-" }, color = Color.White, fontSize = 14.sp, maxLines = 1)
    }
}

@Composable
fun AddAvatar(onClick: () -> Unit) {
    Column(Modifier.width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(96.dp).border(2.dp, XSurfaceElevated, CircleShape)
                .tvFocusBorder(48).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Add, null, modifier = Modifier.size(40.dp), tint = XMuted) }
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.add_profile), color = XMuted, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * onSuccess runs only when onVerify accepts the input; otherwise the error text is shown.
 */
@Composable
private fun PinDialog(title: String, onDismiss: () -> Unit, onVerify: (String) -> Boolean, onSuccess: () -> Unit) {
    var input by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (onVerify(input)) onSuccess() else wrong = true }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title, color = Color.White) },
        text = {
            Column {
                // Input is capped at four digits: any edit that adds a non-digit or a fifth
                // character is dropped whole, so typing "12a" keeps "12". Shorter PINs such as
                // "12" are still compared exactly. Any accepted edit clears the error, so the
                // error only reflects the last attempt.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        if (it.length <= 4 && it.all(Char::isDigit)) { input = it; wrong = false }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                if (wrong) Text(stringResource(R.string.wrong_pin), color = Color(0xFFFF6B6B),
                    fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
        },
        containerColor = XSurface,
    )
}

/**
 * A selected choice gets a 3dp XBlue ring. The clip comes before the background so the content
 * stays round.
 */
@Composable
private fun AvatarPick(color: Color, selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.size(48.dp).clip(CircleShape).background(color, CircleShape)
            .border(if (selected) 3.dp else 0.dp, XBlue, CircleShape)
            .tvFocusBorder(24).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * The draft values are seeded once from profile when the dialog enters composition. A different
 * profile argument later does not reseed them.
 */
@Composable
private fun ProfileEditorDialog(
    profile: Profile, list: List<Long>, canDelete: Boolean,
    onDismiss: () -> Unit, onSave: (Profile) -> Unit, onDelete: () -> Unit,
) {
    val nameState = remember { mutableStateOf(profile.name) }
    var name by nameState
    val colorState = remember { mutableStateOf(profile.color) }
    var color by colorState
    val kidsState = remember { mutableStateOf(profile.isKids) }
    var kids by kidsState
    val pinState = remember { mutableStateOf(profile.pin) }
    var pin by pinState
    val avatarState = remember { mutableStateOf(profile.avatar) }
    var avatar by avatarState
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val store = ServiceLocator.profiles
    val scope = rememberCoroutineScope()

    // pendingCapture holds the uri that the camera writes to. TakePicture reports only a Boolean,
    // so the result handler reads the picture's location from this state.
    val pendingCaptureState = remember { mutableStateOf<Uri?>(null) }
    var pendingCapture by pendingCaptureState
    // The picker returns null when the user backs out, and then nothing changes. A picked uri goes
    // to saveGalleryAvatar with the original profile and the draft avatar state.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch { saveGalleryAvatar(store, profile, uri, avatarState) }
        }
    }
    // TakePicture needs a (Boolean) -> Unit callback. The handler is given the same scope,
    // pending-uri state, store, profile and avatar state that onProfileResult below takes.
    @Suppress("UNCHECKED_CAST")
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
        ProfileResultHandler(scope, pendingCaptureState, store, profile, avatarState) as (Boolean) -> Unit,
    )

    // The title reads edit for the main profile or any deletable one, and add otherwise. The save
    // button is built from all five draft states.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ProfileEditorDialogSaveButton(onSave, profile, nameState, colorState, kidsState, pinState, avatarState)()
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = {
            Text(if (canDelete || profile.id == "main") stringResource(R.string.edit_profile) else stringResource(R.string.add_profile),
                color = Color.White)
        },
        text = {
            Column {
                // live preview of the chosen avatar
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The preview copies the profile with the draft name, colour and avatar, so it
                    // follows those edits. Kids and PIN do not affect the image.
                    ProfileAvatarImage(profile.copy(name = name, color = color, avatar = avatar), 84.dp)
                }
                Spacer(Modifier.height(14.dp))
                Text(stringResource(R.string.choose_avatar), color = XMuted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // The row scrolls because it holds camera, gallery, the initial letter and one
                // entry per bundled figure. The initial-letter choice is ringed when avatar is
                // blank; a figure is ringed when avatar equals "fig:" plus its key. A photo avatar
                // matches neither, so nothing is ringed.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // camera
                    AvatarPick(XSurfaceElevated, false, onClick = {
                        launchCamera(ctx, camera) { pendingCapture = it }
                    }) { Icon(Icons.Rounded.Add, null, tint = Color.White) }
                    // gallery
                    AvatarPick(XSurfaceElevated, false, onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Icon(Icons.Rounded.Add, null, tint = Color.White) }
                    // no avatar (initial letter)
                    AvatarPick(Color(color), avatar.isBlank(), onClick = { avatar = "" }) {
                        ProfileEditorDialogInitialText(nameState)()
                    }
                    // bundled colourful figures
                    for ((key, res) in Avatars.figures) {
                        AvatarPick(
                            Color(color), avatar == "fig:$key",
                            onClick = { avatar = "fig:$key" },
                        ) { ProfileEditorDialogIcon(res)() }
                    }
                }
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") }, singleLine = true)
                Spacer(Modifier.height(14.dp))
                // colour swatches
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only the first eight colours are offered. The one equal to the draft
                    // colour's Long value gets a 3dp white ring.
                    for (c in list.take(8)) {
                        Box(Modifier.size(30.dp).background(Color(c), CircleShape)
                            .border(if (c == color) 3.dp else 0.dp, Color.White, CircleShape)
                            .tvFocusBorder(15)
                            .clickable { color = c })
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.kids_profile), color = Color.White, modifier = Modifier.weight(1f))
                    // Turning kids on clears the draft PIN, so a kids profile saved from here has
                    // no PIN. Turning it off again does not bring the old PIN back.
                    Switch(
                        checked = kids,
                        onCheckedChange = { kids = it; if (it) pin = "" },
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = XBlue),
                    )
                }
                // The PIN field is hidden for kids profiles and uses the same four-digit filter as
                // PinDialog. Left empty, the profile has no PIN of its own.
                if (!kids) {
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { if (it.length <= 4 && it.all(Char::isDigit)) pin = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("PIN") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
                // Delete only calls onDelete; the caller decides when canDelete is true.
                if (canDelete) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onDelete) { Text("Delete") }
                }
            }
        },
        containerColor = XSurface,
    )
}

private fun launchCamera(
    ctx: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    setPending: (Uri) -> Unit,
) {
    // runCatching discards any exception, for example getUriForFile rejecting a path the provider
    // does not share or no app handling the capture, so failure just leaves the editor as it was.
    runCatching {
        // temp capture target under cache, served via the FileProvider
        val outFile = java.io.File(ctx.cacheDir, "cap_${System.currentTimeMillis()}.jpg")
        // The cache file becomes a content uri under the authority "<package name>.fileprovider",
        // which the camera app writes through.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", outFile,
        )
        // The uri must be stored before launch, because the result callback finds the picture only
        // through pendingCapture.
        setPending(uri)
        launcher.launch(uri)
    }
}

/** The profile tiles of the grid: selecting one enters it, asking for a PIN when one guards it. */
@Suppress("UNCHECKED_CAST")
internal fun profilesGridContent(
    profilesState: State<*>,
    masterPinEnabledState: State<*>,
    masterPinState: State<*>,
    scope: CoroutineScope,
    store: ProfileStore,
    onEnter: () -> Any?,
    editingState: MutableState<*>,
    editPinTargetState: MutableState<*>,
    pinTargetState: MutableState<*>,
    gridScope: LazyGridScope,
): Any? {
    // The star-projected states are cast back to their concrete types. The delegates read .value
    // on every access, so tile lambdas see current values rather than a snapshot taken here.
    val profiles by profilesState as State<List<Profile>>
    val masterPinEnabled by masterPinEnabledState as State<Boolean>
    val masterPin by masterPinState as State<String>
    // Writing these delegates sets the MutableState objects owned by ProfilesScreen, which is how
    // a tile opens that screen's dialogs.
    var pinTarget by pinTargetState as MutableState<Profile?>
    var editing by editingState as MutableState<Profile?>
    var editPinTarget by editPinTargetState as MutableState<Profile?>

    // As on the screen, onEnter runs only after setActive returns.
    fun enterProfile(p: Profile) {
        scope.launch { store.setActive(p.id); onEnter() }
    }
    fun onSelect(p: Profile) {
        // Kids profiles are never asked for a PIN on entry. Other profiles are asked when they
        // have their own PIN or the master PIN is enabled and set. For example, a non-kids profile
        // with pin "" and master "0000" enabled goes to pinTarget, and the dialog then accepts
        // only "0000".
        val pinned = !p.isKids && (p.pin.isNotEmpty() || (masterPinEnabled && masterPin.isNotEmpty()))
        if (pinned) pinTarget = p else enterProfile(p)
    }
    fun onEdit(p: Profile) {
        // Unlike entry, this ignores isKids: any profile, kids included, needs a PIN to edit
        // whenever the master PIN is enabled and set.
        val pinned = p.pin.isNotEmpty() || (masterPinEnabled && masterPin.isNotEmpty())
        if (pinned) editPinTarget = p else editing = p
    }
    // One tile per profile, in list order. No keys are given, so items are identified by position.
    gridScope.items(profiles.size) { i ->
        val p = profiles[i]
        ProfileAvatar(p, onClick = { onSelect(p) }, onEditClick = { onEdit(p) })
    }
    return Unit
}

/** The camera's answer: a taken picture becomes the draft avatar of [profile]. */
@Suppress("UNCHECKED_CAST")
internal fun onProfileResult(
    scope: CoroutineScope,
    pendingCaptureState: MutableState<*>,
    store: ProfileStore,
    profile: Profile,
    avatarState: MutableState<*>,
    ok: Boolean?,
): Any? {
    // The picture's uri comes from the pending state set by launchCamera, not from the result.
    // Only ok == true with a recorded uri saves; false or null leaves the draft avatar unchanged.
    val uri = pendingCaptureState.value as Uri?
    if (ok == true && uri != null) {
        scope.launch { saveCameraAvatar(store, profile, uri, avatarState as MutableState<String>) }
    }
    return Unit
}
