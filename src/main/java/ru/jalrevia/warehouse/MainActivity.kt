/*
 * Hosts the whole Compose UI: the activity collects WarehouseViewModel's state, resolves light or
 * dark from a saved theme mode, and hands state and view model to WarehouseApp. WarehouseApp draws
 * one screen per state.screen value, with a shared busy bar, message bar and profile sheet. Each
 * user action becomes a call on the view model, and the next state it publishes redraws the
 * screens. The login screen moves between the password form, a second-factor challenge and a
 * website enrollment step. Home and card screens reach the scanner, camera, gallery and full
 * website through activity result launchers, and the small composables at the end are reused by
 * other section pages.
 */
package ru.jalrevia.warehouse

import android.content.Intent
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import kotlinx.coroutines.delay

/**
 * Single activity; everything it shows comes from the setContent block in onCreate.
 */
class MainActivity : ComponentActivity() {
    /**
     * super.onCreate runs first and also then installs the content; the expression body yields
     * Unit, so the override keeps its signature, and inside also this is the activity passed on to
     * WarehouseApp.
     */
    override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState).also {
        setContent {
            // viewModel() returns the activity-scoped instance, so the same WarehouseViewModel
            // survives rotation while this block is recomposed.
            val viewModel = viewModel<WarehouseViewModel>()
            // Collection pauses while the activity is below STARTED, and each new state recomposes
            // the tree below.
            val state by viewModel.state.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // Remembered once per composition; MODE_PRIVATE keeps these UI settings in a
            // preferences file private to the app.
            val prefs = remember { getSharedPreferences("warehouse-ui", MODE_PRIVATE) }
            // Read once: a stored theme_mode name wins; if it is missing or not a ThemeMode name,
            // a stored dark_theme flag maps to DARK or LIGHT; with neither key the mode is AUTO.
            val initialMode = remember {
                // valueOf throws for an unknown name, so runCatching turns, for example, a stored
                // "SEPIA" into null and control falls through to the dark_theme check.
                prefs.getString("theme_mode", null)?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                    ?: if (prefs.contains("dark_theme")) {
                        if (prefs.getBoolean("dark_theme", systemDark)) ThemeMode.DARK else ThemeMode.LIGHT
                    } else ThemeMode.AUTO
            }
            // Plain remember, not saveable: after recreation initialMode is read again from
            // preferences, which setMode has already written.
            var mode by remember { mutableStateOf(initialMode) }
            // Derived on every recomposition, so AUTO follows the system setting as it changes
            // while LIGHT and DARK ignore it.
            val dark = when (mode) {
                ThemeMode.AUTO -> systemDark
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // Keyed on prefs so the lambda stays the same object across recompositions; it updates
            // the state at once and writes the name with apply, which saves in the background.
            val setMode = remember(prefs) {
                { value: ThemeMode ->
                    mode = value
                    prefs.edit().putString("theme_mode", value.name).apply()
                }
            }
            // WarehouseTheme gets only the resolved boolean; WarehouseApp also gets the mode and
            // its setter for the profile sheet's theme rows.
            WarehouseTheme(dark) { WarehouseApp(state, viewModel, this, mode, setMode) }
        }
    }
}

/**
 * One screen per Screen case; the message line, the busy bar and the profile sheet are shared.
 */
@Composable
internal fun WarehouseApp(
    state: WarehouseUiState,
    viewModel: WarehouseViewModel,
    activity: ComponentActivity,
    mode: ThemeMode,
    setMode: (ThemeMode) -> Unit,
) {
    // Saveable, so an open profile sheet is open again after rotation.
    var profileOpen by rememberSaveable { mutableStateOf(false) }
    // Remembered once so every screen receives the same lambda instance.
    val openProfile = remember { { profileOpen = true } }
    val back = remember(viewModel) { BackCommand(viewModel) }
    // Login and Home are the roots: there back falls through to the activity's default handling,
    // while on any other screen it calls viewModel.back().
    BackHandler(enabled = state.screen != Screen.Login && state.screen != Screen.Home, onBack = back)
    // The bottom bar exists only while state.message is non-null; tapping it calls clearMessage
    // and it goes away with the next state.
    Scaffold(
        bottomBar = {
            state.message?.let { message ->
                // A tap on the message dismisses it.
                Surface(
                    onClick = viewModel::clearMessage,
                    color = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                ) {
                    Text(message, Modifier.fillMaxWidth().padding(WarehouseSpacing.block))
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Shown above the screen while state.busy is true, pushing the screen down.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the screen all the height left after the optional progress bar.
            Box(Modifier.weight(1f)) {
                // Each Screen case maps to one composable; Dispatch passes its equipmentId on, the
                // others read what they need from state.
                when (val screen = state.screen) {
                    Screen.Login -> LoginScreen(state, viewModel, activity)
                    Screen.Home -> HomeScreen(state, viewModel, activity, openProfile)
                    is Screen.Card -> CardScreen(state, viewModel, activity, openProfile)
                    is Screen.Dispatch -> DispatchScreen(state, viewModel, screen.equipmentId, openProfile)
                    Screen.Receipt -> ReceiptScreen(state, viewModel, openProfile)
                    Screen.Deliveries -> DeliveriesScreen(state, viewModel, openProfile)
                    Screen.Inventory -> InventoryScreen(state, viewModel, openProfile)
                    Screen.EquipmentCatalog -> EquipmentCatalogScreen(state, viewModel, openProfile)
                    Screen.TransferActs -> TransferActsScreen(state, viewModel, activity, openProfile)
                    Screen.Reports -> ReportsScreen(state, viewModel, openProfile)
                    Screen.Vehicles -> VehiclesScreen(state, viewModel, activity, openProfile)
                    Screen.History -> HistoryScreen(state, viewModel, openProfile)
                }
            }
        }
    }
    // The sheet stays hidden while the screen is Login, whatever profileOpen holds; it closes by
    // resetting the flag through its dismiss callback.
    if (profileOpen && state.screen != Screen.Login) {
        ProfileSheet(state, viewModel, mode, setMode) { profileOpen = false }
    }
}

/**
 * Three modes in one column, chosen from state: website enrollment first, then a second-factor
 * challenge, otherwise the server, username and password form; the error line at the end shows
 * under all three.
 */
@Composable
private fun LoginScreen(state: WarehouseUiState, viewModel: WarehouseViewModel, activity: ComponentActivity) {
    // Keyed on the saved value: when the view model publishes a different saved username or
    // password, the field resets to it; otherwise typed text survives rotation.
    var username by rememberSaveable(state.savedUsername) { mutableStateOf(state.savedUsername) }
    var password by rememberSaveable(state.savedPassword) { mutableStateOf(state.savedPassword) }
    val cancelLogin = remember(viewModel) { CancelLoginCommand(viewModel) }
    val acceptSession = remember(viewModel) { AcceptLoginSession(viewModel) }
    // The website answers through the result intent; resultSession pulls a session from it, and
    // only a non-null one reaches acceptSession and so viewModel.acceptWebsiteSession.
    val website = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        FullWebsiteActivity.resultSession(it.data)?.let(acceptSession)
    }
    val challenge = state.loginChallenge
    val enrollment = state.enrollmentSession
    // During a challenge or enrollment, back cancels that step instead of leaving; only the plain
    // form lets back reach the activity.
    BackHandler(enabled = challenge != null || enrollment != null, onBack = cancelLogin)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(WarehouseSpacing.section),
        verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.block),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WarehouseMark()
        Text(BuildConfig.APP_TITLE, style = MaterialTheme.typography.headlineMedium)
        // Order matters: if both enrollment and challenge are set, enrollment is shown.
        when {
            enrollment != null -> {
                Text("Для этой учётной записи нужно настроить дополнительную защиту входа на сайте.")
                Button(
                    onClick = { website.launch(FullWebsiteActivity.intent(activity, enrollment.baseUrl, enrollment.token)) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.MainActivityKt.setUpLoginProtectionButtonContent,
                )
                OutlinedButton(onClick = cancelLogin, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.MainActivityKt.backToLoginButtonContent)
            }
            challenge != null -> {
                // Keyed on challenge, so each new challenge starts on its first method; an empty
                // method list leaves methodId and method null and the confirm button disabled.
                var methodId by remember(challenge) { mutableStateOf(challenge.methods.firstOrNull()?.id) }
                // Also keyed on challenge: the typed code is cleared whenever a new challenge
                // arrives.
                var code by remember(challenge) { mutableStateOf("") }
                val method = challenge.methods.firstOrNull { it.id == methodId }
                Text("Подтвердите вход", style = MaterialTheme.typography.titleMedium)
                challenge.methods.forEach { ChoiceRow(it.label, it.id == methodId) { methodId = it.id } }
                // Only kinds for which sendsCode is true (telegram and max) get a send button;
                // other kinds expect a code the user already has.
                if (method != null && method.sendsCode) {
                    // The resend wait is counted once per send; one delay re-enables the button.
                    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                    // Restarts only when codeRetryAtMillis changes; leaving the challenge branch
                    // cancels a pending delay.
                    LaunchedEffect(state.codeRetryAtMillis) {
                        now = System.currentTimeMillis()
                        if (state.codeRetryAtMillis > now) {
                            delay(state.codeRetryAtMillis - now)
                            now = System.currentTimeMillis()
                        }
                    }
                    // Seconds left, rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms
                    // gives 1, 0 ms gives 0, and a time in the past gives 0 or less. Since now
                    // changes only inside the effect, the number shown is the one computed when
                    // the effect started.
                    val wait = (state.codeRetryAtMillis - now + 999) / 1000
                    // Enabled only when nothing is busy and the wait is over; a tap asks
                    // sendLoginCode to send a code by the selected method.
                    ActionButton(if (wait > 0) "Отправить код повторно через $wait с" else "Отправить код", { viewModel.sendLoginCode(method) }, enabled = !state.busy && wait <= 0)
                }
                // Shown for any method whenever the view model sets codeDeliveryMessage.
                state.codeDeliveryMessage?.let { Text(it, color = Muted) }
                LabeledTextField(
                    value = code,
                    onValueChange = { code = it; viewModel.clearLoginError() },
                    label = "Код подтверждения",
                    keyboard = if (method?.kind == "recovery") KeyboardType.Ascii else KeyboardType.Number,
                )
                ActionButton(
                    "Подтвердить вход",
                    { method?.let { viewModel.verifyLoginCode(it, code.trim()) } },
                    enabled = !state.busy && method?.accepts(code.trim()) == true,
                    primary = true,
                )
                OutlinedButton(onClick = cancelLogin, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.MainActivityKt.backToLoginButtonContent)
            }
            else -> {
                // One radio row per available server; a tap calls setServer, and the mark follows
                // state.serverOption.
                ServerOption.available().forEach { option ->
                    ChoiceRow(option.title, option == state.serverOption) { viewModel.setServer(option) }
                }
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it; viewModel.clearLoginError() },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletons.MainActivityKt.usernameLabel,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; viewModel.clearLoginError() },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletons.MainActivityKt.passwordLabel,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // Username and password go to login untrimmed; the button is disabled while
                // state.busy is true.
                ActionButton("Войти", { viewModel.login(username, password) }, enabled = !state.busy, primary = true)
            }
        }
        // Shown in every branch, below the buttons.
        state.loginError?.let { Text(it, color = WarningRed) }
    }
}

/**
 * Plays the animated mark once, then shows the static one.
 */
@Composable
private fun WarehouseMark() {
    val context = LocalContext.current
    // Saveable, so once the mark has played, rotation does not replay it.
    var played by rememberSaveable { mutableStateOf(false) }
    // Loaded only while not played; the as? cast yields null if the resource is not an
    // AnimatedImageDrawable, and then the static mark is shown and played never changes.
    val animated = remember(played) {
        if (played) null else context.getDrawable(R.drawable.warehouse_mark_animated) as? AnimatedImageDrawable
    }
    // rememberUpdatedState lets the registered callback call the current lambda without
    // registering again.
    val onFinished = rememberUpdatedState { played = true }
    if (animated != null) {
        // Keyed on the drawable: when played flips, animated becomes null, the effect leaves, and
        // AnimatedMarkDisposable unregisters the callback and stops the drawable.
        DisposableEffect(animated) {
            val callback = AnimatedWarehouseMarkCallback(onFinished)
            animated.registerAnimationCallback(callback)
            animated.start()
            AnimatedMarkDisposable(animated, callback)
        }
    }
    // An ImageView hosts the drawable; the update block shows the animated drawable while it
    // exists, otherwise the static resource.
    AndroidView({ ImageView(it) }, Modifier.size(96.dp)) {
        it.setImageDrawable(animated ?: it.context.getDrawable(R.drawable.warehouse_mark_static))
    }
}

/**
 * Search and QR scan lead to equipment, the website launcher can return a session, and section
 * cards appear only for tabs the profile may use.
 */
@Composable
private fun HomeScreen(state: WarehouseUiState, viewModel: WarehouseViewModel, activity: ComponentActivity, openProfile: () -> Unit) {
    // The query text is saveable; the results come from state.searchResults.
    var query by rememberSaveable { mutableStateOf("") }
    val sync = remember(viewModel) { SyncCommand(viewModel) }
    val acceptSession = remember(viewModel) { AcceptHomeSession(viewModel) }
    val website = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        FullWebsiteActivity.resultSession(it.data)?.let(acceptSession)
    }
    // A null scan result goes to scanFailed(null); any scanned text goes to openQr.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (contents == null) viewModel.scanFailed(null) else viewModel.openQr(contents)
    }
    Column(Modifier.fillMaxSize()) {
        WarehouseHeader(
            title = BuildConfig.APP_TITLE,
            subtitle = state.profile?.shortName ?: state.profile?.fullName ?: state.session?.username.orEmpty(),
            openProfile = openProfile,
            action = { IconButton(onClick = sync, enabled = !state.busy, content = ComposableSingletons.MainActivityKt.syncIcon) },
        )
        // The banner appears only for the TEST server option.
        if (state.serverOption == ServerOption.TEST) TestEnvironmentBanner()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(WarehouseSpacing.block),
            verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.control),
        ) {
            ConnectionBadge(state.online, state.lastSync)
            // The update section shows only while availableUpdate is set; the button hands
            // downloadUrl to whichever app handles ACTION_VIEW.
            state.availableUpdate?.let { update ->
                Section("Доступно обновление", "Версия ${update.versionName}") {
                    Button(
                        onClick = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))) },
                        content = ComposableSingletons.MainActivityKt.downloadUpdateButtonContent,
                    )
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletons.MainActivityKt.searchLabel,
                singleLine = true,
            )
            Button(
                onClick = { viewModel.searchEquipment(query) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.MainActivityKt.findEquipmentButtonContent,
            )
            // Each result card opens its item by id; barcodeCandidateColor(false) gives the plain
            // surface colour.
            state.searchResults.forEach { item ->
                OutlinedCard(
                    onClick = { viewModel.openEquipment(item.id) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.outlinedCardColors(barcodeCandidateColor(false)),
                ) {
                    Column(Modifier.padding(WarehouseSpacing.block)) {
                        Text(item.title, fontWeight = FontWeight.Bold)
                        Text(item.subtitle, color = Muted)
                    }
                }
            }
            OutlinedButton(
                onClick = { scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)) },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.MainActivityKt.scanQrButtonContent,
            )
            OutlinedButton(
                onClick = { state.session?.let { website.launch(FullWebsiteActivity.intent(activity, it.baseUrl, it.token)) } },
                enabled = state.session != null,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.MainActivityKt.fullWebsiteButtonContent,
            )
            val profile = state.profile
            // Without a profile no section shows; with one, each entry's third value is the tab
            // passed to canUse, and the destructuring keeps only screen and title.
            homeSections.filter { profile?.canUse(it.third) == true }.forEach { (screen, title) ->
                OutlinedCard(onClick = { viewModel.navigate(screen) }, modifier = Modifier.fillMaxWidth()) {
                    Text(title, Modifier.padding(WarehouseSpacing.block), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Home's sections with the profile tab each needs. */
private val homeSections = listOf(
    Triple(Screen.Receipt, "Приёмка", "operations"),
    Triple(Screen.Deliveries, "Доставки в пути", "operations"),
    Triple(Screen.Inventory, "Инвентаризация", "serials"),
    Triple(Screen.EquipmentCatalog, "Справочник", "equipment"),
    Triple(Screen.TransferActs, "Акты приёма-передачи", "documents"),
    Triple(Screen.Reports, "Технические отчёты", "reports"),
    Triple(Screen.Vehicles, "Автомобили", "vehicles"),
    Triple(Screen.History, "История", "operations"),
)

/**
 * Bottom sheet with the user's identity, theme choice, server choice and logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSheet(
    state: WarehouseUiState,
    viewModel: WarehouseViewModel,
    mode: ThemeMode,
    setMode: (ThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val profile = state.profile
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = ComposableSingletons.MainActivityKt.profileSheetDragHandle) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = WarehouseSpacing.section, vertical = WarehouseSpacing.control),
            verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.control),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    modifier = Modifier.size(48.dp),
                    content = ComposableSingletons.MainActivityKt.profileAvatar,
                )
                Spacer(Modifier.width(WarehouseSpacing.block))
                Column {
                    // Full name, else session username, else empty.
                    Text(profile?.fullName ?: state.session?.username.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    // Role name (or the raw role) and position, nulls dropped, joined with " · ":
                    // a position alone gives just the position, neither gives an empty line.
                    Text(listOfNotNull(profile?.roleName ?: profile?.role, profile?.position).joinToString(" · "), color = Muted)
                    Text(state.session?.baseUrl.orEmpty(), color = Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text("Тема оформления", style = MaterialTheme.typography.titleMedium)
            // One row per ThemeMode; setMode stores the choice and the sheet stays open showing
            // the new theme.
            ThemeMode.entries.forEach { ChoiceRow(it.title, it == mode) { setMode(it) } }
            Text("Сервер", style = MaterialTheme.typography.titleMedium)
            ServerOption.available().forEach { option ->
                ChoiceRow(option.title, option == state.serverOption) {
                    // Tapping the current server does nothing; another server is switched to and
                    // the sheet closes.
                    if (option != state.serverOption) {
                        viewModel.switchServer(option)
                        onDismiss()
                    }
                }
            }
            // Logs out, then closes the sheet.
            Button(
                onClick = { viewModel.logout(); onDismiss() },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.MainActivityKt.logoutButtonContent,
            )
        }
    }
}

/**
 * A full-width button with a plain text. Its content lambda captures the text: a composable lambda
 * that captures nothing would be hoisted by the Compose compiler into a class of the same JVM name
 * as ComposableSingletons.MainActivityKt, so this file keeps none.
 */
@Composable
private fun ActionButton(text: String, onClick: () -> Unit, enabled: Boolean = true, primary: Boolean = false) {
    // primary picks a filled button, otherwise an outlined one; both fill the width.
    if (primary) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
    }
}

@Composable
private fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target, and selectable gives it selection semantics.
    Row(Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // A null onClick makes the button display-only, so a tap is handled once, by the row.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(WarehouseSpacing.control))
        Text(text)
    }
}

/**
 * One equipment item's card: details, recorded changes, photos and actions, with the photo sheet
 * and the photo, serial, move and write-off dialogs drawn over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CardScreen(state: WarehouseUiState, viewModel: WarehouseViewModel, activity: ComponentActivity, openProfile: () -> Unit) {
    // Nothing is drawn until state.card is set.
    val card = state.card ?: return
    val equipment = card.equipment
    val back = remember(viewModel) { BackCommand(viewModel) }
    val closePhoto = remember(viewModel) { ClosePhotoCommand(viewModel) }
    // Dialog flags use plain remember and are closed after recreation; cameraUri is saveable so it
    // is still there if the activity is recreated while the camera is open.
    var serialDialog by remember { mutableStateOf(false) }
    var moveDialog by remember { mutableStateOf(false) }
    var writeOffDialog by remember { mutableStateOf(false) }
    var photoSheet by remember { mutableStateOf(false) }
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture reports only whether it saved; the upload uses the uri stored before launch, and
    // only when saved is true.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri?.takeIf { saved }?.let { viewModel.uploadPhoto(it, activity.contentResolver) }
    }
    // GetContent gives null when the user picks nothing, and then nothing is uploaded.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadPhoto(it, activity.contentResolver) }
    }
    Column(Modifier.fillMaxSize()) {
        WarehouseHeader(
            title = card.modelName,
            subtitle = listOfNotNull(equipment.serialNumber, equipment.inventoryNumber).joinToString(" · "),
            openProfile = openProfile,
            navigation = { IconButton(onClick = back, content = ComposableSingletons.MainActivityKt.backIcon) },
        )
        if (state.serverOption == ServerOption.TEST) TestEnvironmentBanner()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(WarehouseSpacing.block),
            verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.control),
        ) {
            ConnectionBadge(state.online, state.lastSync)
            Section("Оборудование", card.modelSku) {
                Text("Серийный номер: ${equipment.serialNumber ?: "—"}")
                Text("Инвентарный номер: ${equipment.inventoryNumber ?: "—"}")
                Text("Местоположение: ${card.locationName ?: "—"}")
                // active false reads as written off.
                Text("Статус: ${if (equipment.active) "В эксплуатации" else "Списано"}")
                if (equipment.defective) Text("Неисправно: ${equipment.defectReason.orEmpty()}", color = WarningRed)
                equipment.notes?.let { Text(it, color = Muted) }
            }
            if (card.characteristics.isNotEmpty()) {
                Section("Характеристики") {
                    card.characteristics.forEach { Text("${it.name}: ${it.value}") }
                }
            }
            if (state.changes.isNotEmpty()) {
                Section("Изменения") {
                    // A blank old value shows as a dash, so a field set for the first time reads
                    // "— → value".
                    state.changes.forEach { Text("${it.label}: ${it.oldValue.ifBlank { "—" }} → ${it.newValue}") }
                }
            }
            Section("Фотографии") {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(WarehouseSpacing.control)) {
                    // Each photo shows its thumbnail, or its name in up to three lines when there
                    // is none; a tap opens the full photo by id.
                    state.photos.forEach { photo ->
                        Box(
                            Modifier.size(96.dp).background(Canvas).clickable { viewModel.openPhoto(photo.id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            val thumbnail = photo.thumbnail
                            if (thumbnail != null) {
                                Image(thumbnail.asImageBitmap(), photo.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            } else {
                                Text(photo.name, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                ActionButton("Добавить фотографию", { photoSheet = true })
            }
            OutlinedButton(
                onClick = { viewModel.openEquipment(equipment.id) },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.MainActivityKt.refreshCardButtonContent,
            )
            ActionButton("Изменить серийный номер", { serialDialog = true })
            ActionButton("Переместить оборудование", { moveDialog = true })
            // The Dispatch screen is opened with this equipment's id.
            ActionButton("Выдать / отправить", { viewModel.navigate(Screen.Dispatch(equipment.id)) })
            ActionButton("Списать оборудование", { writeOffDialog = true })
            ActionButton("Отменить все изменения", viewModel::undoAll)
            ActionButton("Применить изменения", viewModel::commitChanges, primary = true)
            TextButton(onClick = back, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.MainActivityKt.backButtonContent)
        }
    }
    if (photoSheet) {
        ModalBottomSheet(onDismissRequest = { photoSheet = false }, dragHandle = ComposableSingletons.MainActivityKt.photoSheetDragHandle) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = WarehouseSpacing.section, vertical = WarehouseSpacing.control),
                verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.control),
            ) {
                Button(
                    onClick = {
                        photoSheet = false
                        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", File(activity.cacheDir, "equipment-camera.jpg"))
                        cameraUri = uri
                        camera.launch(uri)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsFullVersionScreensKt.cameraButtonContent,
                )
                OutlinedButton(
                    onClick = { photoSheet = false; gallery.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsFullVersionScreensKt.galleryButtonContent,
                )
                TextButton(onClick = { photoSheet = false }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.MainActivityKt.photoSheetCancelButtonContent)
            }
        }
    }
    // selectedPhoto holds the full image; dismissing or closing calls closePhoto.
    state.selectedPhoto?.let { photo ->
        AlertDialog(
            onDismissRequest = closePhoto,
            confirmButton = { TextButton(onClick = closePhoto, content = ComposableSingletons.MainActivityKt.closePhotoButtonContent) },
            title = ComposableSingletons.MainActivityKt.photoTitle,
            text = { Image(photo.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) },
        )
    }
    if (serialDialog) {
        // Created inside the if, so each opening starts again from the current serial number.
        var serial by remember { mutableStateOf(equipment.serialNumber.orEmpty()) }
        AlertDialog(
            onDismissRequest = { serialDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { serialDialog = false; viewModel.updateSerial(serial) },
                    content = ComposableSingletons.MainActivityKt.saveSerialButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { serialDialog = false }, content = ComposableSingletons.MainActivityKt.serialCancelButtonContent) },
            text = {
                OutlinedTextField(
                    value = serial,
                    onValueChange = { serial = it },
                    label = ComposableSingletons.MainActivityKt.serialNumberLabel,
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                )
            },
        )
    }
    if (moveDialog) {
        // These exist only while the dialog is shown, so each opening starts with no location, an
        // empty reason and a closed menu; with no location picked, move receives an empty id.
        var locationId by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        var expanded by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { moveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { moveDialog = false; viewModel.move(locationId, reason) },
                    content = ComposableSingletons.MainActivityKt.moveButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { moveDialog = false }, content = ComposableSingletons.MainActivityKt.moveCancelButtonContent) },
            title = ComposableSingletons.MainActivityKt.moveTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.control)) {
                    Box {
                        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                            // Shows the chosen location's name, or the prompt while none matches
                            // locationId.
                            Text(state.locations.firstOrNull { it.id == locationId }?.name ?: "Выберите объект")
                        }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            state.locations.forEach { location ->
                                DropdownMenuItem(text = { Text(location.name) }, onClick = { locationId = location.id; expanded = false })
                            }
                        }
                    }
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletons.MainActivityKt.moveReasonLabel,
                    )
                }
            },
        )
    }
    // Write-off uses its own dialog; its dismiss callback clears the flag.
    if (writeOffDialog) WriteOffDialog(viewModel) { writeOffDialog = false }
}

/**
 * Navy title bar: an optional navigation slot, title and subtitle, an optional action slot, and
 * the profile button that every caller must supply.
 */
@Composable
internal fun WarehouseHeader(
    title: String,
    subtitle: String,
    openProfile: () -> Unit,
    navigation: @Composable () -> Unit = ComposableSingletons.MainActivityKt.emptyContent,
    action: @Composable () -> Unit = ComposableSingletons.MainActivityKt.emptyContent,
) {
    Surface(color = WarehouseNavy, contentColor = Color.White) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = WarehouseSpacing.caption, vertical = WarehouseSpacing.control),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            navigation()
            Column(Modifier.weight(1f).padding(horizontal = WarehouseSpacing.block)) {
                // The title is cut to one line with an ellipsis.
                Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank subtitle is not drawn.
                if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.75f))
            }
            action()
            IconButton(onClick = openProfile, content = ComposableSingletons.MainActivityKt.profileIcon)
        }
    }
}

@Composable
internal fun TestEnvironmentBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        content = ComposableSingletons.MainActivityKt.testEnvironmentBannerContent,
    )
}

@Composable
internal fun ConnectionBadge(online: Boolean, lastSync: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 10 dp dot: success colour when online, error colour when offline.
        Box(Modifier.size(10.dp).background(if (online) WarehouseSuccess else WarningRed, CircleShape))
        Spacer(Modifier.width(WarehouseSpacing.control))
        Text(
            (if (online) "Онлайн" else "Офлайн") + " · " + (lastSync?.let { "синхронизация $it" } ?: "синхронизации ещё не было"),
            style = MaterialTheme.typography.bodySmall,
            color = Muted,
        )
    }
}

/**
 * Selected candidates get the primary container colour, others the surface colour.
 */
@Composable
internal fun barcodeCandidateColor(selected: Boolean): Color =
    if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface

/**
 * A page of a section: header with back, the test banner, and a scrolling column.
 */
@Composable
internal fun FullPage(
    title: String,
    subtitle: String,
    state: WarehouseUiState,
    onBack: () -> Unit,
    openProfile: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header with back, the banner on TEST only, then one scrolling column that receives the
    // caller's content.
    Column(Modifier.fillMaxSize()) {
        WarehouseHeader(
            title = title,
            subtitle = subtitle,
            openProfile = openProfile,
            navigation = { IconButton(onClick = onBack, content = ComposableSingletons.MainActivityKt.backIcon) },
        )
        if (state.serverOption == ServerOption.TEST) TestEnvironmentBanner()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(WarehouseSpacing.block),
            verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.block),
            content = content,
        )
    }
}

@Composable
internal fun Section(
    title: String,
    subtitle: String? = null,
    action: @Composable () -> Unit = ComposableSingletons.MainActivityKt.emptyContent,
    content: @Composable ColumnScope.() -> Unit,
) {
    // An outlined surface: the title row (subtitle under the title, action on the right) above the
    // content.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, Border),
    ) {
        Column(Modifier.padding(WarehouseSpacing.block), verticalArrangement = Arrangement.spacedBy(WarehouseSpacing.control)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Muted) }
                }
                action()
            }
            content()
        }
    }
}

@Composable
internal fun LabeledTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    monospace: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth is added after it; monospace changes only
    // the font family of the current text style.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        textStyle = if (monospace) LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace) else LocalTextStyle.current,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        minLines = minLines,
    )
}

/** Colours of the section pages, taken from WarehouseTheme's scheme. */
internal val WarningRed: Color @Composable get() = MaterialTheme.colorScheme.error
/**
 * Each getter reads the colour scheme on access, so these colours follow the light or dark scheme
 * WarehouseTheme provides.
 */
internal val Muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
internal val Canvas: Color @Composable get() = MaterialTheme.colorScheme.background
internal val Border: Color @Composable get() = MaterialTheme.colorScheme.outline
internal val PrimaryDark: Color @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer
