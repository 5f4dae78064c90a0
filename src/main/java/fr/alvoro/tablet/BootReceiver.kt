/*
 * Starts the app's launch activity after a boot or an update of this package, but only when the
 * device can bring it to the front on its own. Any other broadcast action returns at once.
 */
package fr.alvoro.tablet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole

/**
 * Relance l'interface après le démarrage de l'appareil ou une mise à jour
 * de l'application.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // After an update, the device needs the TABLET role and either the overlay permission or
        // MANAGED kiosk mode. A device with another role stays idle.
        val canRelaunch = when (intent.action) {
            // Au démarrage, seul l'affichage par-dessus les autres applications
            // permet de revenir sur l'interface toute seule.
            Intent.ACTION_BOOT_COMPLETED -> Settings.canDrawOverlays(context)
            // Après une mise à jour, sur une tablette, le mode géré n'a pas
            // besoin de [Settings.canDrawOverlays] pour passer au premier plan.
            Intent.ACTION_MY_PACKAGE_REPLACED ->
                AppPrefs(context).role == AppRole.TABLET &&
                    (Settings.canDrawOverlays(context) || Kiosk.mode(context) == KioskMode.MANAGED)
            else -> return
        }
        if (!canRelaunch) return

        // If the package has no launch activity, nothing is started.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
