/*
 * Keeps an attached tablet running inside one coroutine scope: optional link coroutines, a
 * five-minute resync that flags day changes in the box's time zone, a camera report loop, and a
 * foreground health probe every 15 seconds. Since the scope waits on its children and the probe
 * loop never ends, the function returns only by throwing, which cancels every sibling coroutine.
 */
package fr.alvoro.tablet

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Maintenance de la tablette une fois attachée :
//  - faire vivre la liaison ;
//  - resynchronisation quotidienne (minuit, heure du pays) ;
//  - sonde permanente au boîtier pour détecter les arrêts.
suspend fun maintainLoop(
    link: MqttLink?,
    model: TabletViewModel,
    client: BoxClient,
    info: BoxInfo,
) = coroutineScope {
    if (link != null) {
        launch { watchLink(link, model) }
        launch { syncLink(link, model, client, info) }
        launch { reportLink(link, model, client, info) }
    }

    // Resynchronisation quotidienne : vérif rapide toutes les 5 min ; la sync
    // signale le changement de jour (minuit à l'heure du pays).
    launch {
        var lastDay = LocalDate.now(ZoneId.of(info.timeZone))
        while (true) {
            delay(300_000L)
            val today = LocalDate.now(ZoneId.of(info.timeZone))
            // lastDay advances only on a successful sync, so a failed sync just after midnight is
            // retried five minutes later with the day-change flag still true.
            runCatching { model.syncOnce(client, info, today != lastDay) }
                .onSuccess { lastDay = today }
        }
    }

    // Rapports caméra envoyés au boîtier.
    launch { model.camera.reportLoop { client.cameraReport(model.config.tabletId, it) } }

    // Sonde permanente du boîtier : en cas d'échec, OutagePolicy décide s'il faut
    // le marquer injoignable ou abandonner ; à son retour après une panne, on
    // resynchronise, puis chaque sonde réussie est signalée au boîtier.
    var down = 0
    while (true) {
        if (OutagePolicy.probe({ client.health() })) {
            // Resync only after three or more consecutive failures, about 45 seconds at the
            // 15-second pace; shorter blips just mark the box up again.
            val cameFromDown = down >= 3
            down = 0
            model.markBoxUp()
            if (cameFromDown) runCatching { model.syncOnce(client, info) }
            runCatching { client.seen(model.config.tabletId) }
        } else {
            down++
            if (model.downSince == 0L) model.downSince = System.currentTimeMillis()
            when (OutagePolicy.verdict(down)) {
                // Throwing leaves the probe loop and cancels the other coroutines of this scope.
                OutagePolicy.Verdict.REDISCOVER -> throw BoxException(0, "Boîtier arrêté")
                OutagePolicy.Verdict.DOWN -> model.markBoxDown("Boîtier injoignable")
                else -> Unit
            }
        }
        delay(15_000)
    }
}
