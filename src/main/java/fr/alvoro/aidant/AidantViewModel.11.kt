/*
 * Holds the aidant screen state as flows and drives it from user and lifecycle actions. The pause
 * and resume pair restarts the camera on the current session, but only after a pause that happened
 * during a call. The interrupted-screen actions either run or drop the recorded redial. Manual
 * tablet choices reach the follow policy through a conflated channel. publishFollow rebuilds the
 * follow view from the policy, the tablet list and the message. Two suspend routines read the
 * box's present tablet and open a session joined by a tablet, returning null or Unreachable when
 * they fail.
 */
package fr.alvoro.aidant

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.CallSession
import fr.alvoro.creator.CreatorApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/*
 * This file is an excerpt of AidantViewModel. It holds the app-pause and camera
 * restart handling, the interrupted-call and tablet selection actions, the
 * follow state publishing, and the coroutine routines that read the current
 * position and join a tablet call.
 */
class AidantViewModel(app: Application) : AndroidViewModel(app), AidantSession {

  private companion object

  /**
   * Starts at Home; the pause, redial and dismiss actions all read it to decide whether to act.
   */
  private val _ui = MutableStateFlow<Ui>(Ui.Home)
  private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
  val tablets: StateFlow<List<TabletEntry>> = _tablets.asStateFlow()
  private val _session = MutableStateFlow<CallSession?>(null)
  val session: StateFlow<CallSession?> = _session.asStateFlow()
  private val _follow = MutableStateFlow<FollowUi?>(null)
  private var followPolicy: FollowPolicy? = null
  /**
   * Run by callBack only while the Interrupted screen shows; dismissInterrupted clears it.
   */
  private var lastRedial: (() -> Unit)? = null

  /**
   * Set only by onAppPaused while in a call and consumed by the next onAppResumed.
   */
  private var pausedDuringCall = false

  /** Marks a move to the background during a call, so the camera is restarted on return. */
  fun onAppPaused() {
    // Only a pause during a call asks for a camera restart on resume.
    if (_ui.value is Ui.InCall) pausedDuringCall = true
  }
  fun onAppResumed() {
    if (!pausedDuringCall) return
    // Cleared before the restart, so a second resume without a new pause does nothing.
    pausedDuringCall = false
    restartCamera()
  }

  /** Restarts the camera on the current call session, if there is one. */
  fun restartCamera() {
    val current = _session.value ?: return
    // The job gets the session read above, so a later change to _session does not redirect it.
    viewModelScope.launch { restartCameraJob(current) }
  }

  /**
   * Dials again with the recorded redial while the interrupted screen shows.
   * No-op when there is nothing to redial.
   */
  fun callBack() {
    if (_ui.value !is Ui.Interrupted) return
    lastRedial?.invoke()
  }

  /** Dismiss the "call dropped" screen without dialling again. */
  fun dismissInterrupted() {
    if (_ui.value is Ui.Interrupted) _ui.value = Ui.Home
    // Cleared even when the Interrupted screen is not showing.
    lastRedial = null
  }

  /**
   * The manual choice hand-off to the follow policy. CONFLATED, so the latest
   * tap wins and a stale one can't queue.
   */
  private val manualChoices: Channel<TabletEntry> = Channel(Channel.CONFLATED)
  /**
   * On a conflated channel, trySend does not wait; it replaces any choice not yet taken.
   */
  fun chooseTablet(tablet: TabletEntry) { manualChoices.trySend(tablet) }

  /** Resume following, clear the message, then re-publish. */
  fun resumeFollow() {
    followPolicy?.resume()
    // Cleared first so the republished FollowUi carries no message.
    followMessage = null
    publishFollow()
  }

  private var followMessage: String? = null

  private fun publishFollow() {
    // Without a policy nothing is published and _follow keeps its last value.
    val policy = followPolicy ?: return
    _follow.value = FollowUi(
      current = policy.current,
      following = policy.following,
      boxReachable = policy.boxReachable,
      tablets = _tablets.value,
      message = followMessage,
    )
  }

  /**
   * The position reader: the box's present tablet over the creator API. "Not
   * here" is `id = null`; a throw, a timeout or a missing route or access is
   * `Unreachable`.
   */
  private suspend fun readPosition(): FollowSample = try {
    // A 4000 ms limit; on timeout the block gives null, which the elvis below turns into
    // Unreachable.
    withTimeoutOrNull(4_000) {
      val link = resolveBoxLink(getApplication(), this@AidantViewModel)
      // A missing route or access also yields null and so Unreachable.
      val route = link.route ?: return@withTimeoutOrNull null
      val access = link.access ?: return@withTimeoutOrNull null
      val api = fr.alvoro.creator.CreatorApi(route.base, access.token)
      // Takes the first tablet marked present; when none is, the result is Present(null).
      FollowSample.Present(api.tablets().firstOrNull { it.present }?.id)
    }
  } catch (_: Throwable) {
    // Any throw ends here and is mapped to Unreachable by the elvis.
    null
  } ?: FollowSample.Unreachable

  /**
   * The join hand-off: a fresh session at `target`. Null on failure to connect
   * or when no tablet joins before the deadline.
   *
   * Cancellation is not reported as failure: the session is cleaned up inside
   * NonCancellable and the cancellation is rethrown.
   */
  private suspend fun joinTablet(client: ApiClient, target: TabletEntry): CallSession? {
    // A new session for each attempt; it is closed on every path that does not return it.
    val next = CallSession(getApplication())
    try {
      next.connect(client.livekitUrl, client.token(target.id))
      // A 15000 ms deadline on the monotonic clock, polled every 500 ms, gives about 30 checks.
      val deadline = SystemClock.elapsedRealtime() + 15_000
      while (SystemClock.elapsedRealtime() < deadline) {
        // Counts as joined once a remote participant with identity "tablet" is present.
        if ("tablet" in next.state.value.remoteIdentities) return next
        delay(500)
      }
    } catch (cancel: CancellationException) {
      withContext(NonCancellable) { closeAfterJoinCancel(next) }
      throw cancel
    } catch (_: Exception) { /* not joined */ }
    // Reached after a timeout or a connect failure, so the unjoined session is closed.
    next.close()
    return null
  }
}
