/*
 * Builds the tablet's Compose interface, a root that switches between first-time setup, the
 * resident-facing screen and a caregiver ("aidant") login and menu, with status banners on top.
 * TabletRoot keeps its own mode state and reads flows from TabletViewModel (calibration, call
 * session, current screen, camera watch, reminder), and each change recomposes only the branch it
 * affects. The resident screen chooses between an active call, the idle wallpaper, media playback
 * and a yes/no question, and a call takes priority over the rest. A darkness calibration closes
 * the caregiver menu for the length of the measurement and reopens it on its camera section
 * afterwards, so returnTo must survive across the calibration states. Login tries the server first
 * and falls back to a caregiver login cached on the device when the network cannot be reached.
 * Between the two, it asks the box. MainActivity hosts the root: it keeps the screen on, starts the view model's loops, locks
 * the kiosk when asked, and feeds the presence camera with the permission and its frame analysis.
 */
package fr.alvoro.tablet

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.media.FaceDetector
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.Player
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.aidant.AIDANT_ROLES
import fr.alvoro.core.CredentialsForm
import fr.alvoro.core.LoginFlow
import fr.alvoro.core.LoginOutcome
import fr.alvoro.core.OfflineLogins
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * L'activité de la tablette : elle accueille [TabletRoot], garde l'écran allumé, lance les boucles
 * du modèle, verrouille le kiosque s'il est activé, et nourrit la caméra de présence (autorisation,
 * absence de caméra, analyse d'images).
 */
class MainActivity : ComponentActivity() {
    private val viewModel: TabletViewModel by viewModels()

    /** The answer to the permission request; only the camera's matters to the presence sensor. */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            viewModel.camera.setPermission(granted[Manifest.permission.CAMERA] == true)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Does nothing until the tablet is configured; the setup screen then restarts the model.
        viewModel.start()
        // Already granted permissions are answered at once, without a dialog.
        permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { analyseFrames() } }
        } else {
            // The sensor clears "unavailable" by itself after five minutes: without a camera, the
            // activity says it again as often.
            lifecycleScope.launch {
                while (true) {
                    viewModel.camera.setUnavailable(true)
                    delay(5 * 60_000L)
                }
            }
        }
        setContent {
            MaterialTheme {
                TabletRoot(viewModel) { AppPrefs(this).role = AppRole.TABLET }
            }
        }
    }

    /** Le kiosque se verrouille au démarrage et de nouveau au retour d'un écran du système. */
    override fun onResume() {
        super.onResume()
        if (viewModel.config.kioskEnabled) Kiosk.enter(this)
    }

    /**
     * Tant que la caméra de présence est active, une image toutes les
     * [CameraSensor.analysisIntervalMs] ; une caméra qui ne donne pas d'image est indisponible.
     */
    private suspend fun analyseFrames() {
        val camera = viewModel.camera
        while (true) {
            if (camera.mode.value is CameraMode.Active) {
                val seen = withContext(Dispatchers.IO) { runCatching { someoneSeen() }.getOrNull() }
                if (seen == null) camera.setUnavailable(true) else camera.onSample(seen)
            }
            delay(camera.analysisIntervalMs)
        }
    }

    /**
     * Takes one preview frame of the front camera (the first camera if none faces front) and asks
     * the platform's face detector whether it shows someone. The camera is released at once, so a
     * video call can take it.
     */
    @Suppress("DEPRECATION")
    private fun someoneSeen(): Boolean {
        val info = android.hardware.Camera.CameraInfo()
        val id = (0 until android.hardware.Camera.getNumberOfCameras()).firstOrNull {
            android.hardware.Camera.getCameraInfo(it, info)
            info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
        val device = android.hardware.Camera.open(id)
        try {
            val frames = LinkedBlockingQueue<ByteArray>()
            device.setPreviewTexture(SurfaceTexture(0))
            device.setOneShotPreviewCallback { data, _ -> frames.offer(data) }
            device.startPreview()
            val frame = frames.poll(3, TimeUnit.SECONDS) ?: error("Aucune image de la caméra")
            val size = device.parameters.previewSize
            val jpeg = ByteArrayOutputStream().also {
                YuvImage(frame, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(Rect(0, 0, size.width, size.height), 80, it)
            }.toByteArray()
            val decoded = BitmapFactory.decodeByteArray(
                jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 },
            )
            // The detector wants an even width.
            val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width and 1.inv(), decoded.height)
            return FaceDetector(bitmap.width, bitmap.height, 1).findFaces(bitmap, arrayOfNulls(1)) > 0
        } finally {
            device.stopPreview()
            device.release()
        }
    }
}

@androidx.compose.runtime.Composable
internal fun TabletRoot(viewModel: TabletViewModel, onConfigured: () -> Unit) {
    // Read from the config once, on first composition; after that only the setup callback sets it
    // to true, so the root never goes back to setup while this composition lives.
    var configured by remember { mutableStateOf(viewModel.config.isConfigured) }
    var mode by remember { mutableStateOf<AidantMode>(AidantMode.None) }
    val calibration by viewModel.camera.calibration.collectAsStateWithLifecycle()
    // Holds the menu access while a calibration runs; it is non-null only between Measuring
    // closing the menu and Done or Failed reopening it.
    var returnTo by remember { mutableStateOf<MenuAccess?>(null) }

    // Le menu se ferme le temps de la mesure et se rouvre (section caméra) dès qu'elle se termine.
    LaunchedEffect(calibration) {
        // Runs again on each calibration change. If Measuring arrives while the home screen or
        // login is showing, returnTo stays null, so the later Done or Failed changes nothing.
        when (calibration) {
            is Calibration.Measuring -> if (mode is AidantMode.Menu) {
                // An explicit cast is needed because mode is a delegated var, which Kotlin cannot
                // smart-cast.
                returnTo = (mode as AidantMode.Menu).access
                mode = AidantMode.None
            }
            is Calibration.Done, is Calibration.Failed -> {
                val back = returnTo
                if (back != null) {
                    // Example: menu open, then Measuring sets mode to None, then Done sets
                    // Menu(access, openCamera = true). Clearing returnTo stops a later Done or
                    // Failed from reopening the menu a second time.
                    mode = AidantMode.Menu(back, openCamera = true)
                    returnTo = null
                }
            }
            Calibration.Idle -> Unit
        }
    }

    // Until setup is complete, only the setup screen is drawn and the early return skips
    // everything else. Its callback flips configured, restarts the view model and then informs the
    // caller, in that order.
    if (!configured) {
        Box(Modifier.fillMaxSize().background(Color.White)) {
            TabletSetupScreen(
                config = viewModel.config,
                onDone = {
                    configured = true
                    viewModel.restart()
                    onConfigured()
                },
            )
        }
        return
    }
    Box(Modifier.fillMaxSize()) {
        // Binding mode to m lets the Menu branch smart-cast and read m.access and m.openCamera.
        when (val m = mode) {
            AidantMode.None -> {
                TabletScreen(viewModel)
                // Bouton Aidant : connexion, puis menu de la tablette.
                HomeButton(Modifier.align(Alignment.TopEnd)) { mode = AidantMode.Login }
                CameraIndicator(viewModel, Modifier.align(Alignment.TopStart))
                (calibration as? Calibration.Measuring)?.let { measuring ->
                    CalibrationBanner(measuring.secondsLeft, Modifier.align(Alignment.BottomCenter))
                }
            }
            AidantMode.Login -> LoginOverlay(
                viewModel = viewModel,
                onConnected = { access -> mode = AidantMode.Menu(access) },
                onCancel = { mode = AidantMode.None },
            )
            is AidantMode.Menu -> AidantHome(
                viewModel = viewModel,
                access = m.access,
                openCamera = m.openCamera,
                onExit = { mode = AidantMode.None },
            )
        }
        // These banners are children of the Box after the mode branch, so they draw above whatever
        // that branch shows. The camera-watch banner is hidden only during login, and it shares
        // BottomCenter with the calibration banner.
        val watching by viewModel.cameraWatch.collectAsStateWithLifecycle()
        watching?.let { watch ->
            if (mode != AidantMode.Login) {
                CameraWatchBanner(watch, Modifier.align(Alignment.BottomCenter))
            }
        }
        val reminder by viewModel.reminder.collectAsStateWithLifecycle()
        reminder?.let { event ->
            if (mode == AidantMode.None || mode is AidantMode.Menu) {
                EventReminderBanner(event, viewModel.config, viewModel::dismissReminder, Modifier.align(Alignment.TopCenter))
            }
        }
    }
}

/** Témoin discret : n'apparaît que si la caméra est active. */
@androidx.compose.runtime.Composable
private fun CameraIndicator(viewModel: TabletViewModel, modifier: Modifier) {
    // Renders nothing at all unless the camera mode is Active.
    val mode by viewModel.camera.mode.collectAsStateWithLifecycle()
    if (mode is CameraMode.Active) {
        Text(
            text = "📷",
            modifier = modifier.padding(12.dp),
            color = Color(0xB3FFFFFF),
            fontSize = 18.sp,
        )
    }
}

@androidx.compose.runtime.Composable
private fun CalibrationBanner(secondsLeft: Int, modifier: Modifier) {
    Box(
        modifier
            .padding(24.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xCC000000))
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // secondsLeft comes from Calibration.Measuring and refreshes whenever the view model emits
        // a new Measuring value.
        Text(
            "Mesure de l'obscurité : $secondsLeft s. Éteins la lumière de la pièce et ne touche pas la tablette.",
            color = Color.White,
            fontSize = 18.sp,
        )
    }
}

@androidx.compose.runtime.Composable
private fun HomeButton(modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .padding(12.dp)
            .size(56.dp)
            .clip(CircleShape)
            .background(Color(0x66FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("🏠", fontSize = 24.sp)
    }
}

/** Connexion aidant depuis la tablette, via le formulaire partagé. */
@androidx.compose.runtime.Composable
private fun LoginOverlay(
    viewModel: TabletViewModel,
    onConnected: (MenuAccess) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val config = viewModel.config
    // Remembered so that one OfflineLogins instance serves this overlay for as long as it stays
    // composed.
    val cache = remember { OfflineLogins(context) }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // La touche retour ferme l'overlay, comme « Annuler ».
    androidx.activity.compose.BackHandler { onCancel() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(top = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The form's first callback argument is ignored, and config.serverUrl is used for both the
        // login and the cache. busy and error feed back into the form.
        CredentialsForm(
            title = "Menu de la tablette : connexion",
            subtitle = "Connexion d'un aidant de la maison.",
            needsServerUrl = false,
            initialServerUrl = config.serverUrl,
            initialLogin = AppPrefs(context).lastLogin,
            busy = busy,
            error = error,
        ) { _, login, password ->
            busy = true
            // Clearing the error before each attempt keeps an old message from showing next to a
            // new result.
            error = null
            // The scope comes from rememberCoroutineScope, so the request is cancelled if the
            // overlay leaves composition.
            scope.launch {
                // Server first, then the box, then (both unreachable) the logins cached here;
                // every online success refreshes that cache.
                val flow = LoginFlow(config.serverUrl, viewModel.boxBaseUrl(), cache, config.offlineDays)
                when (val outcome = flow.login(login, password)) {
                    is LoginOutcome.Connected -> {
                        // Access depends on the caregiver role of the account. An account without
                        // that role gets an error, and nothing is noted.
                        val aidant = outcome.session.account.role in AIDANT_ROLES
                        if (aidant) {
                            AppPrefs(context).noteLogin(config.serverUrl, login)
                            // An online session, from the server or the box, carries its token.
                            onConnected(MenuAccess(outcome.session.account, outcome.session.source, outcome.session))
                        } else {
                            error = "Ce compte n'a pas le rôle aidant."
                        }
                    }
                    // With no network, the typed login was checked against the cache. Success
                    // opens an offline access with no session.
                    is LoginOutcome.Offline ->
                        if (outcome.account.role in AIDANT_ROLES) onConnected(MenuAccess(outcome.account, "offline", null))
                        else error = "Ce compte n'a pas le rôle aidant."
                    // A refusal (wrong password, expired or unknown cached login) shows its reason.
                    is LoginOutcome.Refused -> error = outcome.message
                }
                // Reached after every branch, so the form is always re-enabled.
                busy = false
            }
        }
        TextButton(onClick = onCancel, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Annuler") }
    }
}

@androidx.compose.runtime.Composable
private fun TabletScreen(viewModel: TabletViewModel) {
    val session by viewModel.session.collectAsStateWithLifecycle()
    val screen by viewModel.screen.collectAsStateWithLifecycle()

    // Appel en cours : vue vidéo plein écran (priorité sur toute consultation).
    val call = session
    // A session alone is not enough: the call screen replaces the normal screens only once
    // state.hasAidant is true.
    if (call != null) {
        val state by call.state.collectAsStateWithLifecycle()
        if (state.hasAidant) {
            InCallScreen(session = call, state = state)
            return
        }
    }

    // Binding screen to s lets the Media and Question branches smart-cast and read their fields.
    when (val s = screen) {
        Screen.Idle -> Box(Modifier.fillMaxSize()) {
            TabletWallpaperView(viewModel.appearance.wallpaper)
            IdleScreen(viewModel)
        }
        is Screen.Media -> MediaScreen(s.file, s.video, viewModel::mediaFinished)
        is Screen.Question -> Box(Modifier.fillMaxSize()) {
            TabletWallpaperView(viewModel.appearance.wallpaper)
            // The palette is derived from the appearance style, and the question card and its text
            // take their colours from it.
            val palette = viewModel.appearance.style.palette()
            QuestionScreen(
                text = s.text,
                palette = palette,
                config = viewModel.config,
                prompt = { viewModel.questionPrompt },
                onAnswer = viewModel::answer,
            )
        }
    }
}

/**
 * Média (audio ou vidéo) joué sur la tablette, puis [onFinished] quand il se termine.
 * Vidéo plein cadre, audio avec une simple note.
 */
@androidx.compose.runtime.Composable
private fun MediaScreen(file: File, video: Boolean, onFinished: () -> Unit) {
    val context = LocalContext.current
    // Keyed on file, so a new file builds a new player instead of reusing the previous one.
    val player = remember(file) { androidx.media3.exoplayer.ExoPlayer.Builder(context).build() }
    // Attaches the end listener, loads the file and starts playback once per player. onDispose
    // detaches the listener so a discarded player can no longer call onFinished.
    // It also releases the player, so its sound stops when the screen goes (a close from the box,
    // a call) and its decoders are freed.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // STATE_ENDED is reported when playback reaches the end, and that is what hands
                // control back through onFinished.
                if (playbackState == Player.STATE_ENDED) onFinished()
            }
        }
        player.addListener(listener)
        player.setMediaItem(androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile(file)))
        player.prepare()
        player.playWhenReady = true
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(TabletTheme.background),
        contentAlignment = Alignment.Center,
    ) {
        if (video) {
            // The PlayerView is inflated once by factory, and update binds it to the current
            // player on each recomposition.
            androidx.compose.ui.viewinterop.AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    (android.view.LayoutInflater.from(ctx)
                        .inflate(R.layout.haa_player_view, null) as androidx.media3.ui.PlayerView)
                },
                update = { it.player = player },
            )
        } else {
            // Audio has no visual track, so only a note symbol is shown.
            Text("♪", color = TabletTheme.textPrimary, fontSize = TabletTheme.answerSize)
        }
    }
}

@androidx.compose.runtime.Composable
private fun QuestionScreen(
    text: String,
    palette: TabletPalette,
    config: TabletConfig,
    prompt: () -> String,
    onAnswer: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Synthèse vocale locale toutes les N s (préférence TTS de la tablette).
    val speech = remember { if (config.ttsEnabled) TabletSpeech(context) else null }
    // Shuts the speech engine down when the question screen leaves composition.
    DisposableEffect(speech) { onDispose { speech?.shutdown() } }
    // Keyed on text, so a new question cancels the current reading coroutine and starts another.
    // The interval is read on each call, so ttsIntervalSeconds = 20 gives 20000 ms.
    LaunchedEffect(text) {
        speech?.let {
            QuestionReader(
                speak = { questionText -> it.speak(questionText) },
                enabled = { config.ttsEnabled },
                intervalMs = { config.ttsIntervalSeconds * 1000L },
                prompt = prompt,
            ).readWhileVisible(text)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Question longue : contenue dans une carte défilante (rien ne sort de l'écran).
        Box(
            Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(palette.card),
        ) {
            // Scrolling sits inside the clipped card, and the card's weight(fill = false) lets it
            // shrink for short text or stop at the space left over. Long questions scroll inside
            // the card while the answer buttons stay on screen.
            Text(
                text,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                color = palette.cardText,
                fontSize = TabletTheme.answerSize,
                textAlign = TextAlign.Center,
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
            // Each button has weight(1f), so the two share the row width equally at a fixed height
            // of 180 dp.
            AnswerButton("OUI", TabletTheme.accentOk, Modifier.weight(1f), onClick = { onAnswer(true) })
            AnswerButton("NON", TabletTheme.accentAlert, Modifier.weight(1f), onClick = { onAnswer(false) })
        }
    }
}

@androidx.compose.runtime.Composable
private fun AnswerButton(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(180.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) { Text(label, color = Color.White, fontSize = TabletTheme.answerSize) }
}

@androidx.compose.runtime.Composable
private fun InCallScreen(session: fr.alvoro.core.CallSession, state: fr.alvoro.core.CallState) {
    // Takes the first remote identity with the "aidant-" prefix and strips that prefix, so
    // "aidant-x1" gives "x1". With no match it gives an empty string.
    val caller = state.remoteIdentities.firstOrNull { it.startsWith("aidant-") }?.removePrefix("aidant-") ?: ""
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The remote video fills the screen, and the placeholder text stays on top until a remote
        // track exists.
        fr.alvoro.core.VideoView(
            room = session.room,
            track = state.remoteVideo,
            modifier = Modifier.fillMaxSize(),
        )
        if (state.remoteVideo == null) {
            Text("Connexion vidéo…", modifier = Modifier.align(Alignment.Center), color = TabletTheme.textSecondary)
        }
        // Drawn after the remote view so it sits on top, as a small mirrored self-preview in the
        // top-right corner.
        fr.alvoro.core.VideoView(
            room = session.room,
            track = state.localVideo,
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).size(width = 120.dp, height = 160.dp),
            mirrored = true,
        )
        Text(
            "En appel avec $caller",
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
            color = TabletTheme.textPrimary,
        )
    }
}
