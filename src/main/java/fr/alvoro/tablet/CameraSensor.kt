/*
 * Turns analysed camera samples into a present, absent or paused presence report for the box. The
 * report is gated by box enablement, permission, camera availability, an active call, room
 * darkness and an ongoing calibration. Independent state flows are combined into one prioritised
 * mode. Every mode change clears the presence filter, and samples count only in Active. A
 * light-sensor collector keeps lux and the dark flag current, and reportLoop sends a report on
 * each mode or presence change or after 15 s of silence. The calibration job measures lux for a
 * minute and proposes thresholds that setThresholds persists and applies.
 */
package fr.alvoro.tablet

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

/**
 * Camera-based presence sensor.
 *
 * Analysed samples are de-noised into a present/absent verdict that is reported
 * to the box. Outside the active mode the report is `paused` with a reason:
 *   - off: disabled by the box, no permission, camera unavailable, or calibrating,
 *   - a call,
 *   - a dark room (decided from the light sensor against the dark thresholds).
 */
class CameraSensor(
    context: Context,
    private val config: TabletConfig,
    private val scope: CoroutineScope,
    callActive: Flow<Boolean>,
) {
    private val appContext = context.applicationContext
    private val light = LightMeter(appContext)
    private val gate = LuxGate(
        stopLux = config.darkStopLux,
        resumeLux = config.darkResumeLux,
    )
    // Presence filter, chosen by whether a light sensor is available.
    private var filter = presenceFilterFor(light.available)

    private val _lux = MutableStateFlow<Float?>(null)
    /** Latest lux reading, or null until the light sensor has delivered one. */
    val lux: StateFlow<Float?> = _lux.asStateFlow()

    private val _stopLux = MutableStateFlow(config.darkStopLux)
    val stopLux: StateFlow<Float> = _stopLux.asStateFlow()

    private val _resumeLux = MutableStateFlow(gate.resumeLux)
    val resumeLux: StateFlow<Float> = _resumeLux.asStateFlow()

    private val _dark = MutableStateFlow(false)

    /**
     * Starts true and is changed only by the box's answers in reportLoop, so the module counts as
     * enabled until the box says otherwise.
     */
    private val _enabledByBox = MutableStateFlow(true)
    /**
     * Starts false, so mode stays Paused("off") and reportLoop sends nothing until
     * setPermission(true) is called.
     */
    private val _permission = MutableStateFlow(false)
    private val _unavailable = MutableStateFlow(false)
    private val _present = MutableStateFlow(false)

    private val _calibration = MutableStateFlow<Calibration>(Calibration.Idle)
    /** Progress and result of the darkness calibration. */
    val calibration: StateFlow<Calibration> = _calibration.asStateFlow()

    private val blocked =
        combine(_enabledByBox, _permission, _unavailable) { on, perm, gone ->
            !on || !perm || gone
        }

    /**
     * Ordered by priority rather than "any signal paused": off wins over everything,
     * then a call, then darkness. So in the dark *during* a call the box reads
     * `paused: call`.
     */
    val mode: StateFlow<CameraMode> = combine(
        blocked, callActive, _dark, _calibration,
    ) { blocked, call, dark, cal ->
        // Nothing is reported while the calibration is measuring.
        when {
            blocked || cal is Calibration.Measuring -> CameraMode.Paused("off")
            call -> CameraMode.Paused("call")
            dark -> CameraMode.Paused("dark")
            else -> CameraMode.Active
        }
    }.stateIn(scope, SharingStarted.Eagerly, CameraMode.Paused("off"))

    init {
        if (light.available) {
            scope.launch {
                light.lux().collect {
                    _lux.value = it
                    // The gate's update result is inverted, so _dark is true exactly when the gate
                    // reports false for the new reading.
                    _dark.value = !gate.update(it)
                }
            }
        }

        // On every mode change, drop the filter's history and any pending presence,
        // so a stale 'present' can't survive a pause.
        scope.launch {
            // A StateFlow emits its current value on collection, so this reset also runs once at
            // startup, and afterwards only when the mode value changes.
            mode.collect {
                filter.reset()
                _present.value = false
            }
        }
    }

    // ---------- surfaced to the UI ----------

    val hasLightSensor: Boolean get() = light.available

    /**
     * Interval between analysed camera frames: 1.5 s when the light sensor drives
     * the dark-room decision, 30 s without one.
     */
    val analysisIntervalMs: Long
        get() = if (light.available) 1500L else 30000L

    /** True when the camera is active and currently detects nobody. */
    val seesNobody: Boolean get() = mode.value is CameraMode.Active && !_present.value

    fun setPermission(granted: Boolean) { _permission.value = granted }
    private var unavailableTimer: Job? = null
    fun setUnavailable(unavailable: Boolean) {
        _unavailable.value = unavailable
        // Clears itself again five minutes after the latest report.
        unavailableTimer?.cancel()
        if (unavailable) unavailableTimer = scope.launch { delay(5 * 60_000L); _unavailable.value = false }
    }

    /** Feed one analysed sample in. Ignored outside Active — silence, not stale data. */
    fun onSample(positive: Boolean) {
        if (mode.value !is CameraMode.Active) return
        // The monotonic elapsedRealtime clock is used, so wall-clock changes do not distort the
        // filter's timing.
        _present.value = filter.push(positive, SystemClock.elapsedRealtime())
    }

    // ---------- the /camera report ----------

    private fun currentReport(): CameraReport = when (val m = mode.value) {
        // Because every mode change forces _present to false, the first Active report is "absent"
        // until a sample pushes the filter to present.
        CameraMode.Active -> CameraReport(if (_present.value) "present" else "absent")
        is CameraMode.Paused -> CameraReport("paused", m.reason)
    }

    suspend fun reportLoop(send: suspend (CameraReport) -> Boolean): Unit = coroutineScope {
        val wake = Channel<Unit>(Channel.CONFLATED)
        // The mode and presence pair is compared as a whole. The collector's first emission also
        // posts a wake-up, and the conflated channel folds a burst of changes into a single
        // pending wake.
        launch { combine(mode, _present) { a, b -> a to b }.distinctUntilChanged().collect { wake.trySend(Unit) } }
        while (true) {
            // Without permission nothing is sent, and the box's last enablement verdict is kept.
            if (_permission.value) {
                // An exception from send leaves _enabledByBox unchanged. A false answer makes
                // blocked true, so the next report reads paused "off" until the box answers true
                // again.
                runCatching { send(currentReport()) }.onSuccess {
                    // `it` is the box's verdict on the whole module: the authoritative off
                    _enabledByBox.value = it
                }
            }
            // On timeout this returns null and the loop still continues, so a report goes out at
            // least about every 15.2 s.
            withTimeoutOrNull(15_000) { wake.receive() }
            // The short delay lets several state changes that arrive together be covered by one
            // report.
            delay(200)
        }
    }

    // ---------- darkness calibration ----------

    private var calibrationJob: Job? = null

    /**
     * Samples the room's light once a second for 60 s, beeps, then proposes dark
     * thresholds from the collected readings.
     */
    fun startCalibration() {
        // Cancelling first keeps two measuring loops from writing _calibration at the same time.
        calibrationJob?.cancel()
        calibrationJob = scope.launch {
            if (!light.available) {
                _calibration.value = Calibration.Failed(
                    "Cette tablette n'a pas de capteur de luminosité : la caméra prend une image de contrôle toutes les 30 secondes.",
                )
                return@launch
            }
            val samples = mutableListOf<Float>()
            for (left in 60 downTo 1) {
                // While this is Measuring, mode is Paused("off"), so no presence is reported for
                // the minute.
                _calibration.value = Calibration.Measuring(left)
                // _lux keeps its latest reading, so once the sensor has reported, every tick
                // appends a value, repeated if unchanged. For example, a first reading arriving
                // during tick 45 gives about 15 samples.
                _lux.value?.let { samples += it }
                delay(1_000)
            }
            // Signal the end of the measurement.
            beep()
            val proposal = darknessThresholds(samples)
            _calibration.value = if (proposal != null) Calibration.Done(proposal)
            else Calibration.Failed("La mesure n'a pas abouti (le capteur de luminosité n'a presque rien renvoyé). Réessaie.")
        }
    }

    /**
     * Beeps for 600 ms.
     * Suspends 900 ms, then releases the ToneGenerator so its audio resources are freed.
     */
    // Any failure to play the tone is ignored; a cancellation still ends the calibration.
    private suspend fun beep() {
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            try {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 600)
                // Waiting 900 ms lets the 600 ms tone finish before the generator is released.
                delay(900)
            } finally {
                tone.release()
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Returning to Idle ends any Measuring state, so mode can leave Paused("off").
     */
    fun cancelCalibration() {
        calibrationJob?.cancel()
        _calibration.value = Calibration.Idle
    }

    fun setThresholds(stop: Float, resume: Float) {
        // Persist the pair, then publish the values the gate actually applies.
        // Resume is kept no lower than stop, as the gate keeps it.
        config.darkStopLux = stop
        config.darkResumeLux = maxOf(resume, stop)
        gate.configure(stop, resume)
        _stopLux.value = gate.stopLux
        _resumeLux.value = gate.resumeLux
        // Re-evaluate immediately so the -/+ buttons visibly do something.
        _dark.value = !gate.update(_lux.value)
        // Applying thresholds, including an accepted Done proposal, clears the calibration state.
        _calibration.value = Calibration.Idle
    }
}
