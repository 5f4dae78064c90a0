/*
 * The caregiver phone's system notifications, each kind on its own channel: alerts from the
 * household's tablets and box, installers' maintenance requests, and incoming calls. Tapping an
 * incoming call opens MainActivity on it (fr.alvoro.aidant.INCOMING); an alert about a tablet
 * offers to call that tablet (fr.alvoro.aidant.CALL_TABLET).
 */
package fr.alvoro.aidant

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object Notifications {
    private const val ALERTS = "alerts"
    private const val MAINTENANCE = "maintenance"
    private const val CALLS = "calls"
    private const val CALL_NOTIFICATION = 1

    /** Alerte d'une tablette ou du boîtier ; [room] est la tablette concernée, s'il y en a une. */
    fun showAlert(
        context: Context,
        kind: String,
        label: String,
        detail: String,
        room: String,
        outageId: String,
        silent: Boolean,
        resolvedAtMs: Long,
    ) {
        val title = when (kind) {
            "box_down" -> "Boîtier injoignable"
            "box_back" -> "Boîtier de nouveau joignable"
            "no_answer" -> "Pas de réponse"
            else -> "Alerte"
        }
        val builder = NotificationCompat.Builder(context, ALERTS)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(listOf(label, detail).filter { it.isNotBlank() }.joinToString(" — "))
            .setContentIntent(open(context, Intent(context, MainActivity::class.java), 0))
            .setSilent(silent)
            .setAutoCancel(true)
        if (resolvedAtMs > 0) builder.setWhen(resolvedAtMs).setShowWhen(true)
        if (room.isNotBlank()) {
            val call = Intent(context, MainActivity::class.java).setAction("fr.alvoro.aidant.CALL_TABLET")
                .putExtra("room", room).putExtra("from", label)
            builder.addAction(0, "Appeler la tablette", open(context, call, room.hashCode()))
        }
        // Une panne et son retour partagent la même notification.
        val key = outageId.ifEmpty { kind + room }
        manager(context, ALERTS, "Alertes", NotificationManager.IMPORTANCE_HIGH)
            .notify(ALERTS, key.hashCode(), builder.build())
    }

    /** Demande d'intervention d'un installateur. */
    fun showMaintenance(context: Context, id: String, installer: String, reason: String) {
        val notification = NotificationCompat.Builder(context, MAINTENANCE)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Demande d'intervention de $installer")
            .setContentText(reason)
            .setContentIntent(open(context, Intent(context, MainActivity::class.java), 0))
            .setAutoCancel(true)
            .build()
        manager(context, MAINTENANCE, "Interventions", NotificationManager.IMPORTANCE_DEFAULT)
            .notify(MAINTENANCE, id.hashCode(), notification)
    }

    /** Appel entrant [callId] de [caller] ; le toucher ouvre l'écran d'appel. */
    fun showIncoming(context: Context, callId: String, caller: String, room: String) {
        val incoming = Intent(context, MainActivity::class.java).setAction("fr.alvoro.aidant.INCOMING")
            .putExtra("callId", callId).putExtra("from", caller).putExtra("room", room)
        val notification = NotificationCompat.Builder(context, CALLS)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Appel de $caller")
            .setContentText("Touche pour répondre")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(open(context, incoming, callId.hashCode()))
            .setAutoCancel(true)
            .build()
        manager(context, CALLS, "Appels", NotificationManager.IMPORTANCE_HIGH)
            .notify(callId, CALL_NOTIFICATION, notification)
    }

    /** Retire la notification de l'appel [callId]. */
    fun cancel(context: Context, callId: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(callId, CALL_NOTIFICATION)
    }

    private fun open(context: Context, intent: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Le gestionnaire, avec le canal [id] créé s'il manque. */
    private fun manager(context: Context, id: String, name: String, importance: Int): NotificationManager =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            createNotificationChannel(NotificationChannel(id, name, importance))
        }
}
