/*
 * Handles FCM token refreshes and data messages. A new token is sent to the server through the
 * saved session's API on a background IO scope, and only when a session exists. Data messages are
 * routed by their type field: alert and maintenance become notifications, while call and cancel
 * also require a callId. Maintenance and cancel are also broadcast through CallEvents to any
 * current collectors.
 */
package fr.alvoro.aidant

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.alvoro.core.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppFirebaseService : FirebaseMessagingService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val prefs = AppPrefs(this)
        if (prefs.session == null) return // sans session ouverte, le jeton n'est pas envoyé
        // Runs on the IO scope so the callback returns at once; runCatching swallows any
        // registration failure, and nothing here retries it.
        scope.launch { runCatching { prefs.sessions.api().registerDevice(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when {
            // Alerte : champs absents remplacés par des valeurs vides.
            data["type"] == "alert" -> {
                Notifications.showAlert(
                    context = this,
                    kind = data["kind"] ?: "",
                    label = data["label"] ?: "",
                    detail = data["detail"] ?: "",
                    room = data["room"] ?: "",
                    outageId = data["outageId"] ?: "",
                    silent = data["silent"] == "1",
                    resolvedAtMs = data["resolvedAt"]?.toLongOrNull() ?: 0L,
                )
            }

            // Maintenance : montre la notif puis prévient l'UI.
            data["type"] == "maintenance" -> {
                Notifications.showMaintenance(
                    context = this,
                    id = data["id"] ?: "",
                    installer = data["installer"] ?: "",
                    reason = data["reason"] ?: "",
                )
                // tryEmit does not suspend; with no collector, the signal is dropped.
                CallEvents.maintenance.tryEmit(Unit)
            }

            else -> {
                // Any other message that lacks a callId is ignored entirely.
                val callId = data["callId"] ?: return
                // Types other than call and cancel are ignored.
                when (data["type"]) {
                    "call" -> Notifications.showIncoming(
                        context = this,
                        callId = callId,
                        caller = data["caller"] ?: "",
                        room = data["room"] ?: "",
                    )
                    "cancel" -> {
                        Notifications.cancel(this, callId)
                        // Emitted after the notification is cancelled, and carries the callId.
                        CallEvents.cancelled.tryEmit(callId)
                    }
                }
            }
        }
    }
}
