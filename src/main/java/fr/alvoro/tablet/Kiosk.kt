/*
 * Switches an activity in and out of Android lock-task mode, choosing between full device-owner
 * locking and screen pinning. mode() re-checks device-owner status on every call, and enter() uses
 * it to whitelist the app's package before calling startLockTask; exit() calls stopLockTask.
 * openSystemScreen() reads the live lock state, unlocks, launches the intent (after a delay on the
 * main looper when it was locked) and relocks only if the launch throws. The object keeps no state
 * of its own; each decision is read back from system services.
 */
package fr.alvoro.tablet

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Kiosk management. Two modes:
 *
 *  - [KioskMode.MANAGED]: the app is the *device owner*, so it is allowed to lock itself
 *    to the screen (`startLockTask`) after whitelisting its own package.
 *
 *  - [KioskMode.LIGHT]: no device-owner rights — only `startLockTask`, which Android
 *    shows as screen pinning.
 *
 * The active mode is [mode]; activation branches on it.
 */
object Kiosk {
    private fun policy(ctx: Context) = ctx.getSystemService(DevicePolicyManager::class.java)!!
    private fun admin(ctx: Context) = ComponentName(ctx, KioskAdminReceiver::class.java)

    fun mode(ctx: Context): KioskMode =
        if (policy(ctx).isDeviceOwnerApp(ctx.packageName)) KioskMode.MANAGED else KioskMode.LIGHT

    /** ADB command that grants device-owner. */
    fun adbCommand(ctx: Context): String =
        "adb shell dpm set-device-owner ${ctx.packageName}/${KioskAdminReceiver::class.java.name}"

    /** True if the system currently reports the app as lock-task ("kiosk") mode. */
    fun isLocked(ctx: Context): Boolean {
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        // Any state other than NONE counts as locked, so both pinned and fully locked tasks report
        // true.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Activate kiosk mode on this activity. In MANAGED mode the lock-task policy is
     * prepared first.
     */
    fun enter(activity: Activity) {
        // The package must be whitelisted before startLockTask runs, otherwise a device owner
        // would only get pinning.
        if (mode(activity) == KioskMode.MANAGED) prepareManaged(activity)
        runCatching { activity.startLockTask() } // failures are ignored
    }

    /** Leave kiosk mode. */
    fun exit(activity: Activity) {
        runCatching { activity.stopLockTask() }
    }

    /**
     * Open a system screen from the kiosk: if locked, leave lock-task mode first and start
     * the activity after a small delay. If the launch throws, kiosk is restored (when it was
     * locked) and [onFailure] is called.
     */
    fun openSystemScreen(activity: Activity, intent: Intent, onFailure: () -> Unit = {}) {
        // The lock state is captured before exiting so the failure path knows whether it should
        // relock.
        val wasLocked = isLocked(activity)
        if (wasLocked) exit(activity)
        val launch = {
            try {
                // addFlags changes the caller's intent in place and returns it, so the new-task
                // flag is also left on the passed intent.
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
                // Relocking only when it was locked before keeps a failed launch from locking an
                // unlocked screen.
                if (wasLocked) enter(activity)
                onFailure()
            }
        }
        // When locked, the launch is posted 400 ms later on the main looper to give the system
        // time to leave lock-task mode; otherwise it runs at once on the calling thread.
        if (wasLocked) Handler(Looper.getMainLooper()).postDelayed({ launch() }, UNLOCK_DELAY_MS)
        else launch()
    }

    private const val UNLOCK_DELAY_MS = 400L

    private fun prepareManaged(ctx: Context) {
        val p = policy(ctx); val a = admin(ctx)
        // This replaces the whole whitelist with just this app's package; the admin component
        // names the device owner making the call.
        p.setLockTaskPackages(a, arrayOf(ctx.packageName))
        // setLockTaskFeatures exists only from API 28, so older devices keep their default
        // features.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // No lock-task features enabled while locked.
            p.setLockTaskFeatures(a, 0)
        }
    }
}
