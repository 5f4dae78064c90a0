/*
 * Runs the tablet's kiosk cycle and exposes it as state flows for the UI. On start() it launches
 * five sibling loops under one supervisor job: finding and keeping the box connection, standalone
 * playback during outages, the clock, the video session and app updates. Tasks from box commands
 * or from the cached plan go through markPlayed into the PlaybackQueue, and pump() turns the
 * queue's current step into a Screen. The box client, downSince and outageAlerted are shared by
 * these loops. stop() cancels them all, and restart() also resets the status.
 */
package fr.alvoro.tablet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.AppUpdater
import fr.alvoro.core.BoxDiscovery
import fr.alvoro.core.CallSession
import fr.alvoro.core.UserSession
import io.livekit.android.room.Room
import java.net.URI
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Orchestre le mode kiosque tablette : recherche et connexion au boîtier,
 * lien MQTT, synchronisation du plan, lecture des tâches (y compris en mode
 * autonome quand le boîtier est injoignable), interventions, appel vidéo et
 * mises à jour de l'application.
 */
class TabletViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The box client of the current connection. boxLoop sets it and its finally block clears it,
     * so a null value means the box is not connected right now.
     */
    private var box: BoxClient? = null
    /**
     * Set once a box_down alert has gone out. markBoxUp uses it to decide whether to send
     * box_back.
     */
    private var outageAlerted = false
    /**
     * Timer for the question on screen. It is cancelled before a new one starts, so only one timer
     * runs at a time.
     */
    private var questionTimeout: kotlinx.coroutines.Job? = null
    /**
     * Parent job of all loops. start() treats an active supervisor as already running.
     */
    private var supervisor: kotlinx.coroutines.Job? = null

    val config = TabletConfig(application)

    /** Apparence affichée, miroir réactif de [config]. */
    var appearance by mutableStateOf(
        Appearance(TabletStyle.of(config.style), TabletWallpaper.of(config.wallpaper)),
    )
        private set

    /**
     * Saves the keys to config first, so the chosen appearance survives a restart, then updates
     * the observed state.
     */
    fun updateAppearance(value: Appearance) {
        config.style = value.style.key
        config.wallpaper = value.wallpaper.key
        appearance = value
    }

    private val cache = MediaCache(application)
    private val queue = PlaybackQueue()

    private val _plan = MutableStateFlow(Plan.EMPTY)
    val plan: StateFlow<Plan> = _plan.asStateFlow()
    private val _screen = MutableStateFlow<Screen>(Screen.Idle)
    val screen: StateFlow<Screen> = _screen.asStateFlow()
    private val _status = MutableStateFlow(TabletStatus())
    val status: StateFlow<TabletStatus> = _status.asStateFlow()
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session.asStateFlow()

    /** Détecteur de présence, piloté par la session vidéo. */
    // En pause tant que l'appel utilise la caméra de la tablette (un aidant est en ligne), pas tant
    // que la tablette attend dans sa salle.
    @OptIn(ExperimentalCoroutinesApi::class)
    val camera = CameraSensor(
        application, config, viewModelScope,
        // Forwards the call camera flow, or a single false camera state when no call is active.
        _session.transformLatest { call ->
            val state = call?.state
            // The state check also covers a null call, since call?.state is null then.
            val flow: Flow<Boolean> =
                if (call != null && state != null) {
                    state.map { it.camera }
                } else {
                    flowOf(false)
                }
            // Emits the live camera flow of the active session, or false when there is none.
            // This suspends until the chosen flow completes, which for no call is right after one false.
            emitAll(flow)
        }.distinctUntilChanged(),
    )
    private val _notice = MutableStateFlow<NoticeInfo?>(null)
    val notice: StateFlow<NoticeInfo?> = _notice.asStateFlow()
    private val _reminder = MutableStateFlow<EventReminder?>(null)
    val reminder: StateFlow<EventReminder?> = _reminder.asStateFlow()

    fun dismissReminder() { _reminder.value = null }

    private val _cameraWatch = MutableStateFlow<CameraWatch?>(null)
    val cameraWatch: StateFlow<CameraWatch?> = _cameraWatch.asStateFlow()

    /** Efface l'indication de veille caméra quand elle est périmée. */
    init {
        // Checks every 2 s and clears a stale watch. Without this a watch command that is never
        // followed by an inactive one would stay on screen.
        viewModelScope.launch {
            while (true) {
                delay(2_000)
                val current = _cameraWatch.value ?: continue
                if (current.isStale(System.currentTimeMillis())) _cameraWatch.value = null
            }
        }
    }

    private val _intervention = MutableStateFlow<UserSession?>(null)
    val intervention: StateFlow<UserSession?> = _intervention.asStateFlow()

    /** Clés « tâche|jour » des tâches déjà jouées. */
    private val played = MutableStateFlow(config.played)

    /** Instant courant, tenu à jour pour recalculer les statuts à l'écran. */
    private val now = MutableStateFlow(ZonedDateTime.now())

    /**
     * Eagerly keeps the list recomputed even when no one collects it. Any change to the plan, the
     * played keys or the clock tick rebuilds it.
     */
    val thread: StateFlow<List<ThreadEntry>> = combine(plan, played, now, ::threadEntries)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Converts the current instant into the plan's time zone, then hands the calculation to dayThread.
     * Évalue [plan] dans son propre fuseau horaire : [now] y est converti avant le calcul
     * du fil du jour.
     */
    private fun threadEntries(plan: Plan, played: Set<String>, now: ZonedDateTime): List<ThreadEntry> {
        // ZoneId.of throws DateTimeException when timeZone is not a valid zone id.
        val planZone = ZoneId.of(plan.timeZone)
        return plan.dayThread(now.withZoneSameInstant(planZone), played)
    }

    /** Depuis quand le boîtier est injoignable (0 = joignable). */
    private var downSince = System.currentTimeMillis()

    fun start() {
        // Does nothing if the loops already run or the tablet is not configured. This keeps
        // repeated calls harmless.
        if (supervisor?.isActive == true || !config.isConfigured) return
        // Recharge le dernier plan connu pour pouvoir jouer sans le boîtier.
        cache.loadPlan()?.let {
            _plan.value = Plan.parse(it.body, it.timeZone, it.settings)
        }
        // Starts counted as down, not 0, so standalone mode can start even if the box is never
        // reached after launch.
        downSince = System.currentTimeMillis()
        supervisor = viewModelScope.launch {
            // Drives the box loop until its coroutine is cancelled.
            launch { boxLoop() }
            // Drives the standalone loop until its coroutine is cancelled.
            launch { standaloneLoop() }
            // Drives the clock loop until its coroutine is cancelled.
            launch { clockLoop() }
            /** Coroutine lancée par start() : exécute la boucle d'appel du modèle. */
            launch { callLoop() }
            /** Coroutine lancée par start() : exécute la boucle de mise à jour du modèle. */
            launch { updateLoop() }
        }
    }

    fun stop() {
        // Cancelling the parent cancels all five loops. A box loop that is inside maintain then
        // stops its MQTT link in its finally block.
        supervisor?.cancel()
        supervisor = null
        questionTimeout?.cancel()
        queue.clear()
        _screen.value = Screen.Idle
    }

    fun restart() {
        // Status is reset here and not in stop(), so stop() alone leaves the last message visible.
        stop()
        _status.value = TabletStatus()
        start()
    }

    private suspend fun clockLoop() {
        while (true) {
            now.value = ZonedDateTime.now()
            delay(CLOCK_MS)
        }
    }

    // ─── Boucle de résolution / connexion / maintien ──────────────────────

    /**
     * Cherche le boîtier : dernière adresse qui a répondu, puis adresse
     * configurée, puis découverte sur le réseau local, puis adresse fournie
     * par le serveur. À défaut, la dernière adresse candidate.
     */
    private suspend fun resolveBox(): String? {
        // Blank values are dropped. Candidates are only probed with an untokened info() call, and
        // the first one that answers wins.
        val candidates = listOf(config.lastBoxUrl, config.boxUrl).filter { it.isNotBlank() }
        for (url in candidates) {
            if (runCatching { BoxClient(url).info() }.isSuccess) return url
        }
        BoxDiscovery.discover(getApplication<Application>())?.let { return it }
        // The last candidate is returned even when it did not answer, so boxLoop then fails on
        // info() and backs off.
        return config.boxUrlFromServer() ?: candidates.lastOrNull()
    }

    private suspend fun boxLoop() {
        // The delay between failed attempts doubles after each wait: 2, 4, 8, 16, then 30 s
        // capped, since 32 s is above MAX_WAIT_MS.
        var delayMs = INITIAL_WAIT_MS
        while (true) {
            var link: MqttLink? = null
            try {
                _status.value = _status.value.copy(message = "Recherche du boîtier…")
                val base = resolveBox() ?: throw BoxException(0, "Boîtier introuvable")
                val client = BoxClient(base, config.tabletToken)
                val info = client.info()
                // A register failure, such as a 409, throws before lastBoxUrl and box are set, so
                // a rejected box is never remembered.
                register(client)
                config.lastBoxUrl = base
                box = client

                // Identifiants MQTT du boîtier s'il en exige ; sans eux, pas de lien.
                val mqttCredentials = if (info.mqttAuth) {
                    try {
                        client.mqttCredentials(config.tabletId)
                    } catch (e: BoxException) {
                        null
                    }
                } else null
                // The link is null if the box announces no broker, or requires auth but gave no
                // credentials. maintain then runs with polling only.
                link = info.mqttUrl
                    ?.takeIf { !info.mqttAuth || mqttCredentials != null }
                    ?.let { brokerAddress ->
                        MqttLink(config.tabletId, brokerUrl(brokerAddress, base), info.topicPrefix, mqttCredentials)
                            .also { it.start() }
                    }

                // The first sync runs before markBoxUp, so the box counts as up only after a plan
                // sync has succeeded.
                syncOnce(client, info)
                markBoxUp()
                delayMs = INITIAL_WAIT_MS    // a fonctionné : reboucle vite au prochain incident

                // Normally never returns. It exits by throwing when the health probe gives up or
                // the command stream fails.
                maintainLoop(link, client, info)
            } catch (e: CancellationException) {
                throw e // Annulation normale lors d'un restart()
            } catch (e: BoxException) {
                markBoxDown(e.message ?: "Boîtier injoignable")
            } catch (e: Exception) {
                markBoxDown(e.message ?: "Erreur")
            } finally {
                // Runs on every exit, including cancellation, so the broker connection and the
                // shared client never outlive the attempt.
                link?.stop()
                box = null
            }

            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(MAX_WAIT_MS)
        }
    }

    /**
     * Adresse du broker MQTT : si l'hôte annoncé est vide ou local
     * (localhost, 127.x), on le remplace par l'hôte du boîtier joint.
     */
    private fun brokerUrl(mqttUrl: String, boxBase: String): String {
        val normalized = mqttUrl.replace("mqtt://", "tcp://")
        val parsed = runCatching { URI(normalized) }.getOrNull()
        // If URI gives no host, the host is cut out of the raw text between "://" and the first
        // ":" or "/".
        val host = (parsed?.host ?: "").ifBlank {
            normalized.substringAfter("://").substringBefore(":").substringBefore("/")
        }
        if (host.isNotBlank() && host != "localhost" && !host.startsWith("127.")) return normalized
        val boxHost = URI(boxBase).host
        // With a loopback host and no port, URI reports -1. substringAfterLast(":") then yields
        // "//…", which is not a number, so the port falls back to 1883.
        val port = parsed?.port?.takeIf { it > 0 }
            ?: normalized.substringAfterLast(":", "").toIntOrNull() ?: 1883
        return "tcp://$boxHost:$port"
    }

    /**
     * Registers the tablet's id and label with the box and clears any earlier error on success.
     */
    private suspend fun register(client: BoxClient) {
        try {
            client.register(config.tabletId, config.label)
            config.registered = true
            _status.value = _status.value.copy(labelError = null)
        } catch (e: BoxException) {
            // Nom déjà pris : informe l'utilisateur
            if (e.code == 409) {
                _status.value = _status.value.copy(labelError = "Le nom « ${config.label} » est déjà pris par une autre tablette")
            }
            // Rethrown so boxLoop marks the box down and retries later. The error text stays until
            // a successful registration clears it.
            throw e
        }
    }

    /**
     * Boucle de maintien du lien MQTT et de la synchronisation.
     *
     * Keeps an attached tablet running inside one coroutine scope: optional link coroutines, a
     * five-minute resync that flags day changes in the box's time zone, a camera report loop, and a
     * foreground health probe every 15 seconds. Since the scope waits on its children and the probe
     * loop never ends, the function returns only by throwing, which cancels every sibling coroutine.
     * boxLoop then takes over again.
     */
    // Maintenance de la tablette une fois attachée :
    //  - faire vivre la liaison ;
    //  - resynchronisation quotidienne (minuit, heure du pays) ;
    //  - sonde permanente au boîtier pour détecter les arrêts.
    private suspend fun maintainLoop(
        link: MqttLink?,
        client: BoxClient,
        info: BoxInfo,
    ) = coroutineScope {
        if (link != null) {
            launch { watchLink(link) }
            launch { syncLink(link, client, info) }
            launch { commandLink(link, client, info) }
        }

        // Resynchronisation quotidienne : vérif rapide toutes les 5 min ; la sync
        // signale le changement de jour (minuit à l'heure du pays).
        launch {
            var lastDay = LocalDate.now(ZoneId.of(info.timeZone))
            while (true) {
                delay(POLL_MS)
                val today = LocalDate.now(ZoneId.of(info.timeZone))
                // lastDay advances only on a successful sync, so a failed sync just after midnight is
                // retried five minutes later with the day-change flag still true.
                runCatching { syncOnce(client, info, today != lastDay) }
                    .onSuccess { lastDay = today }
            }
        }

        // Rapports caméra envoyés au boîtier.
        launch { camera.reportLoop { client.cameraReport(config.tabletId, it) } }

        // Sonde permanente du boîtier : en cas d'échec, OutagePolicy décide s'il faut
        // le marquer injoignable ou abandonner ; à son retour après une panne, on
        // resynchronise, puis chaque sonde réussie est signalée au boîtier.
        var down = 0
        while (true) {
            if (OutagePolicy.probe({ client.health() })) {
                // Resync only after three or more consecutive failures, about 45 seconds at the
                // 15-second pace; shorter blips just mark the box up again.
                val cameFromDown = down >= OutagePolicy.DECLARE_AFTER_FAILURES
                down = 0
                markBoxUp()
                if (cameFromDown) runCatching { syncOnce(client, info) }
                runCatching { client.seen(config.tabletId) }
            } else {
                down++
                if (downSince == 0L) downSince = System.currentTimeMillis()
                when (OutagePolicy.verdict(down)) {
                    // Throwing leaves the probe loop and cancels the other coroutines of this scope.
                    OutagePolicy.Verdict.REDISCOVER -> throw BoxException(0, "Boîtier arrêté")
                    OutagePolicy.Verdict.DOWN -> markBoxDown("Boîtier injoignable")
                    else -> Unit
                }
            }
            delay(HEALTH_MS)
        }
    }

    /**
     * Mirrors the link's connected stream into the model's status and suspends while collecting.
     * Writes each connection flag into the view model's status and keeps the status's other fields.
     */
    private suspend fun watchLink(link: MqttLink) {
        link.connected.collect { value ->
            _status.value = _status.value.copy(mqtt = value)
        }
    }

    /**
     * Starts a plan sync each time the link announces a revision newer than the plan the model holds.
     * Collection runs in the caller's coroutine until cancelled.
     */
    private suspend fun syncLink(link: MqttLink, client: BoxClient, info: BoxInfo) {
        link.revisions.collect { value ->
            // The comparison is strict: if the plan is at revision 5, an announced 5 is ignored and 6
            // triggers a sync.
            val isNewer = value > _plan.value.revision
            // Sync errors are caught so that one failure does not end the revision collection.
            if (isNewer) runCatching { syncOnce(client, info) }
        }
    }

    /**
     * Passes every box command from the stream to the model's onCommand, along with the client and box
     * info.
     */
    private suspend fun commandLink(link: MqttLink, client: BoxClient, info: BoxInfo) {
        link.commands.collect { value ->
            // Unlike syncLink, nothing is caught here, so a throw from onCommand ends the
            // collection.
            onCommand(value, client, info)
        }
    }

    /**
     * Sends the cached etag, so the box can answer NotModified. force sends none and asks for a
     * full body.
     */
    private suspend fun syncOnce(client: BoxClient, info: BoxInfo, force: Boolean = false) {
        val held = cache.loadPlan()
        when (val result = client.sync(if (force) null else held?.etag)) {
            SyncResult.NotModified -> Unit
            is SyncResult.Changed -> {
                // Réglages à jour si possible, sinon ceux du plan courant.
                val settings = runCatching {
                    client.settings()
                }.getOrDefault(_plan.value.settings)

                val fresh = Plan.parse(result.body, info.timeZone, settings)
                // The plan is saved to the cache before it is published, so start() can reload it
                // on a later launch without the box.
                cache.savePlan(result.etag, info.timeZone, settings, result.body)
                _plan.value = fresh
            }
        }
        val needed = _plan.value
        // Media are checked against the plan in effect, whether it is new or unchanged, so files
        // still missing are retried on every sync.
        val failures = cache.ensure(needed, client)

        // Supprime les médias qui ne figurent plus dans le plan.
        cache.cleanUp(needed)
        if (failures.isNotEmpty()) {
            _status.value = _status.value.copy(message = "${failures.size} média(s) à retélécharger")
        }
    }

    /**
     * downSince = 0 is the marker for "reachable" that standaloneLoop reads.
     */
    private fun markBoxUp() {
        downSince = 0L
        // box_back is sent only if box_down was sent during this outage. The flag is reset right
        // after.
        if (outageAlerted) {
            // Une coupure a été signalée : prévenir qu'elle est finie.
            viewModelScope.launch {
                runCatching { config.apiClient().alert("box_back", config.label) }
            }
        }
        outageAlerted = false
        _status.value = _status.value.copy(message = "En attente", boxUp = true, standalone = false)
    }

    private fun markBoxDown(reason: String) {
        // Keeps the first failure time across repeated failures, so the outage length grows from
        // the start of the outage.
        if (downSince == 0L) downSince = System.currentTimeMillis()
        _status.value = _status.value.copy(message = "$reason : nouvelle tentative…", boxUp = false)
    }

    /** Exécute une commande reçue du boîtier. */
    private suspend fun onCommand(command: BoxCommand, client: BoxClient, info: BoxInfo) {
        when (command) {
            is BoxCommand.Play -> {
                // An unknown task id triggers one sync followed by a single retry of the lookup.
                // The sync may fail quietly, and the task may still be missing.
                val task = _plan.value.task(command.taskId) ?: run {
                    // Tâche inconnue (ex: plan obsolète) : synchronise et réessaie.
                    runCatching { syncOnce(client, info) }
                    _plan.value.task(command.taskId)
                }
                // Une tâche sans question n'est jouée que si elle a un média.
                val informative = !command.answerable
                // Answerable tasks always play. Informative tasks, which have no question, play
                // only if they have media.
                if (task != null && (!informative || task.content.hasMedia)) {
                    // Une tentative suivante remplace la précédente.
                    if (command.attempt > 1 && queue.close(command.runId)) questionTimeout?.cancel()
                    enqueue(Job("run:${command.runId}:${command.attempt}", command.runId, task, false, informative))
                }
            }
            is BoxCommand.Notice -> if (_intervention.value != null) {
                // Notices are dropped when no intervention is in progress.
                _notice.value = NoticeInfo(command.title, command.question)
            }
            is BoxCommand.Reminder -> _reminder.value = EventReminder(command.id, command.title, command.text)
            is BoxCommand.CameraWatching -> _cameraWatch.value = cameraWatchFrom(
                command.active, command.viewerName, command.cameraName, System.currentTimeMillis(),
            )
            is BoxCommand.Close -> if (queue.close(command.runId)) {
                questionTimeout?.cancel()
                pump()
            }
        }
    }

    // ─── Mode autonome ────────────────────────────────────────────────────

    private suspend fun standaloneLoop() {
        // Checks every 20 s. OutagePolicy decides from downSince whether the outage is long
        // enough, and it always skips while the box is reachable.
        while (true) {
            delay(STANDALONE_CHECK_MS)
            val nowMs = System.currentTimeMillis()
            if (!OutagePolicy.standaloneDue(downSince, nowMs)) continue
            if (!_status.value.standalone) {
                _status.value = _status.value.copy(message = "Boîtier arrêté : mode autonome", standalone = true)
            }
            if (OutagePolicy.alertDue(downSince, outageAlerted, nowMs)) {
                outageAlerted = true
                runCatching { config.apiClient().alert("box_down", config.label) }
            }
            // Joue soi-même les tâches dues d'après le plan en cache.
            val zoned = ZonedDateTime.now(ZoneId.of(_plan.value.timeZone))
            for (occurrence in _plan.value.dueNow(zoned, played.value)) {
                // Standalone jobs have no runId, so no answer is sent to the box. A job key built
                // from the occurrence keeps them apart from box runs.
                enqueue(Job("auto:${occurrence.key}", null, occurrence.task, true))
            }
        }
    }

    /** Empile une tâche à jouer, après l'avoir marquée comme jouée aujourd'hui. */
    private fun enqueue(job: Job) {
        // The task is marked before it is queued, so the next standalone check does not pick the
        // same occurrence again.
        markPlayed(job.task)
        if (queue.enqueue(job)) pump()
    }

    private fun markPlayed(task: PlanTask) {
        val zone = ZoneId.of(_plan.value.timeZone)
        val today = ZonedDateTime.now(zone).toLocalDate()
        // Oublie les clés de plus de 3 jours.
        val cutoff = today.minusDays(3).toString()
        val updated = played.value
            .filter { it.substringAfter('|') >= cutoff }
            .toMutableSet()
            .also { it.add("${task.id}|$today") }
        played.value = updated
        // The played keys are also written to config, so they survive a restart and a task is not
        // replayed on the same day.
        config.played = updated
    }

    /**
     * Shows the queue's current job at its current step, or the idle screen when the queue is
     * empty.
     */
    private fun pump() {
        val job = queue.startNext()
        if (job == null) {
            _screen.value = Screen.Idle
            return
        }
        when (queue.step) {
            Step.MEDIA -> {
                val resource = job.task.content.mediaId?.let { _plan.value.media(it) }
                val file = resource?.let { cache.file(it.id) }
                // Needs both a plan resource and a cached file that exists on disk. Otherwise the
                // media step is skipped.
                if (resource != null && file != null && file.exists()) {
                    _screen.value = Screen.Media(job, file, resource.kind == "video")
                } else {
                    // Média absent : on passe directement à la suite.
                    queue.mediaFinished()
                    // Calls itself once to move on to the question step of the same job.
                    pump()
                }
            }
            Step.QUESTION -> {
                _screen.value = Screen.Question(job, job.task.content.questionText ?: "")
                questionTimeout?.cancel()
                // A task's own repeat delay overrides the plan-wide answer window. For example, 2
                // minutes gives a 120,000 ms timer.
                val windowMinutes = job.task.repeatDelayMinutes
                    ?: _plan.value.settings.answerWindowMinutes
                // Waits the question window in minutes, then passes the job to the timeout handler.
                questionTimeout = viewModelScope.launch {
                    delay(windowMinutes * 60_000L)
                    onQuestionTimeout(job)
                }
            }
        }
    }

    /** Le média a fini : enchaîne la question. */
    fun mediaFinished() {
        // Ignores stray callbacks from a media screen that is no longer shown, so a question is
        // not skipped.
        if (_screen.value !is Screen.Media) return
        queue.mediaFinished()
        pump()
    }

    fun answer(yes: Boolean) {
        // Ignored when nothing is playing.
        val job = queue.current ?: return
        questionTimeout?.cancel()

        val answer = if (yes) "yes" else "no"

        // The answer is sent in the background and the queue moves on right away. Standalone jobs
        // have no runId and send nothing.
        job.runId?.let { runId ->
            viewModelScope.launch { sendAnswer(runId, answer) }
        }

        queue.finish()
        pump()
    }

    private suspend fun sendAnswer(runId: String, answer: String) {
        // Plusieurs tentatives : le boîtier peut être injoignable sur l'instant.
        repeat(ANSWER_ATTEMPTS) {
            // Reads box again on each try, so a client from a reconnect in the meantime is used.
            val current = box
            if (current != null) {
                // Returns on the first success. Otherwise it tries 5 times, 3 s apart, for about
                // 15 s, and then gives up quietly.
                runCatching { current.answer(runId, answer) }.onSuccess { return }
            }
            delay(ANSWER_RETRY_MS)
        }
    }

    /** Question sans réponse dans la fenêtre : l'utilisateur est absent. */
    private suspend fun onQuestionTimeout(job: Job) {
        // Alerts only for standalone jobs. For box runs the box handles the missing answer.
        if (job.standalone) {
            runCatching { config.apiClient().alert("no_answer", config.label, job.task.title) }
        }
        val current = queue.current
        // Finishes the job only if it is still the current one, so a late timer cannot end a newer
        // job.
        if (current?.key == job.key) {
            queue.finish()
            pump()
        }
    }

    /**
     * Prefers the live client, then the last box that answered, then the configured address.
     */
    fun boxBaseUrl(): String = box?.base ?: config.lastBoxUrl.ifBlank { config.boxUrl }

    /** Démarre une intervention auprès du boîtier. */
    suspend fun startIntervention(session: UserSession) {
        val url = box?.base ?: config.lastBoxUrl.ifBlank { config.boxUrl }
        // Throws when no address is known, so the caller is told the intervention did not start.
        if (url.isBlank()) throw BoxException(0, "Boîtier introuvable")
        val api = BoxClient(url, session.token)
        api.startIntervention(config.tabletId)
        _notice.value = null
        _intervention.value = session
    }

    /**
     * Vrai si l'intervention tient toujours. Faux s'il n'y en a pas. Un boîtier
     * injoignable compte comme une intervention toujours active.
     */
    suspend fun interventionActivity(): Boolean {
        // Returns false without a request when no intervention is in progress.
        val session = _intervention.value ?: return false
        val url = boxBaseUrl()
        val alive = runCatching {
            BoxClient(url, session.token).interventionActivity(config.tabletId)
        }.getOrDefault(true)
        if (!alive) _intervention.value = null
        return alive
    }

    /** Mettre fin à l'intervention. */
    fun endIntervention() {
        val ended = _intervention.value ?: return
        // Local state is cleared first, so the UI ends at once. The request to the box is sent in
        // the background, and a failure is ignored.
        _intervention.value = null
        _notice.value = null
        val url = boxBaseUrl()
        if (url.isNotBlank()) {
            // Asks the box to stop this tablet's intervention, using the session token for the
            // request.
            viewModelScope.launch {
                // Any failure, including one while building the client, is caught and discarded, so
                // the request never throws.
                runCatching {
                    val client = BoxClient(url, ended.token)
                    client.stopIntervention(config.tabletId)
                }
            }
        }
    }

    fun dismissNotice() { _notice.value = null }

    /** Délai d'une intervention, en minutes. */
    val interventionTimeoutMinutes: Int
        get() = _plan.value.settings.interventionTimeoutMinutes

    /** Délai d'intervention, raccourci quand la caméra ne voit personne. */
    val interventionTimeoutNowMinutes: Int
        get() {
            val settings = _plan.value.settings
            // While the camera sees nobody, the shorter of the two delays applies, so absence
            // never lengthens the timeout.
            return if (camera.seesNobody) {
                minOf(settings.interventionAbsentTimeoutMinutes, settings.interventionTimeoutMinutes)
            } else {
                settings.interventionTimeoutMinutes
            }
        }

    val questionPrompt: String
        get() = _plan.value.settings.questionPrompt

    // ─── Vue vidéo live (WebRTC LiveKit) ──────────────────────────────────
    /**
     * Boucle de session vidéo : se reconnecte à chaque coupure, avec un délai
     * qui double jusqu'à 30 s et revient à 2 s après une connexion réussie.
     */
    private suspend fun callLoop() {
        var backoff = INITIAL_WAIT_MS
        while (true) {
            try {
                // The callback resets the backoff only once connect succeeds. Failures before that
                // keep doubling it.
                runSession { backoff = INITIAL_WAIT_MS }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // serveur injoignable / vidéo désactivée : nouvelle tentative
            }
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_WAIT_MS)
        }
    }

    /** Obtient un jeton, connecte la session et la publie jusqu'à sa fin. */
    private suspend fun runSession(onConnected: () -> Unit) {
        val api = config.apiClient()
        val session = CallSession(getApplication<Application>())
        try {
            val livekitUrl = api.livekitUrl
            val token = api.token(config.tabletId)
            session.connect(livekitUrl, token)
            _session.value = session
            onConnected()
            // Suspends until the session reports that it is disconnected. While it waits, the
            // session stays published through _session, and the tablet's camera and microphone
            // are switched on whenever the has-aidant flag turns true (off when it turns false).
            /*
             * Keeps the answering watcher running beside the session until its state reports DISCONNECTED,
             * then stops it.
             */
            coroutineScope {
                val answering = launch {
                    // Collects distinct hasAidant changes and forwards them to the session.
                    // Repeats are dropped, so the states true, true, false call setMedia only twice.
                    session.state.map { it.hasAidant }
                        .distinctUntilChanged()
                        .collect { value ->
                            // Any failure from setMedia is discarded, so later flags are still applied.
                            runCatching { session.setMedia(value) }
                        }
                }
                // Waits until the room reports that it has disconnected.
                session.state.first { it.connection == Room.State.DISCONNECTED }
                // Without this cancel, coroutineScope could keep waiting on the watcher after the
                // disconnect.
                answering.cancel()
            }
        } finally {
            // Runs on every exit, including a failed connect and cancellation, so observers never
            // see a closed session.
            _session.value = null
            session.close()
        }
    }

    // ─── Mises à jour de l'application ────────────────────────────────────

    private suspend fun updateLoop() {
        val app = getApplication<Application>()
        // Waits 2 minutes before the first check, then checks every 30 minutes.
        delay(UPDATE_FIRST_CHECK_MS)
        while (true) {
            try {
                // On managed kiosks the install waits for an idle time. Otherwise AppUpdater.check
                // is called with true.
                if (Kiosk.mode(app) == KioskMode.MANAGED) {
                    installWhenFree(app)
                } else {
                    AppUpdater.check(app, true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // nouvelle vérification au prochain tour
            }
            delay(UPDATE_CHECK_MS)
        }
    }

    /** Télécharge la mise à jour puis l'installe dès que la tablette est libre. */
    private suspend fun installWhenFree(app: Application) {
        // Stops if there is no update or the download fails.
        AppUpdater.checkNow(app) ?: return
        val file = AppUpdater.download(app) ?: return
        // Waits for a free moment for at most one check period, polling every minute. After that
        // the next check starts over.
        val deadline = System.currentTimeMillis() + UPDATE_CHECK_MS
        while (System.currentTimeMillis() < deadline) {
            val time = ZonedDateTime.now()
            // The next task in the plan is passed so that TabletUpdatePolicy can take it into
            // account at this moment.
            if (TabletUpdatePolicy.canInstall(currentActivity(), time, TabletUpdatePolicy.nextTask(_plan.value, time))) {
                AppUpdater.install(app, file, true)
                return
            }
            delay(UPDATE_IDLE_POLL_MS)
        }
    }

    private fun currentActivity(): TabletUpdatePolicy.Activity {
        // Busy covers a non-idle screen, a current or pending job, and a reminder on screen.
        val busy = _screen.value !is Screen.Idle || queue.current != null || queue.pending > 0 ||
            _reminder.value != null
        // A call counts only when the session's state reports hasAidant.
        val inCall = _session.value?.state?.value?.hasAidant == true
        val intervening = _intervention.value != null
        return TabletUpdatePolicy.Activity(busy, inCall, intervening)
    }

    /**
     * Cancels every loop and timer when the ViewModel goes away.
     */
    override fun onCleared() {
        stop()
    }

    /**
     * Durations are in milliseconds. POLL_MS is 5 minutes and UPDATE_CHECK_MS is 30 minutes.
     */
    private companion object {
        const val ANSWER_ATTEMPTS = 5
        const val ANSWER_RETRY_MS = 3_000L
        const val CLOCK_MS = 30_000L
        const val HEALTH_MS = 15_000L
        const val INITIAL_WAIT_MS = 2_000L
        const val MAX_WAIT_MS = 30_000L
        const val POLL_MS = 300_000L
        const val STANDALONE_CHECK_MS = 20_000L
        const val UPDATE_CHECK_MS = 1_800_000L
        const val UPDATE_FIRST_CHECK_MS = 120_000L
        const val UPDATE_IDLE_POLL_MS = 60_000L
    }
}
