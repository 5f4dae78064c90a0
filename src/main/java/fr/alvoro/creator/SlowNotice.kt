/*
 * Runs a call and tells its caller when it takes long, so that a screen can show that it is
 * still connecting.
 */
package fr.alvoro.creator

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Délai au-delà duquel un appel est lent (ms). */
internal const val SLOW_NOTICE_MS = 1_500L

/**
 * Exécute [block] et rend son résultat. S'il dure plus de [SLOW_NOTICE_MS], appelle
 * `onSlow(true)`, puis `onSlow(false)` quand il se termine (aussi par une erreur ou une
 * annulation). Un appel rapide n'appelle jamais [onSlow] : il ne remet donc pas à false un
 * drapeau qu'un autre appel, lent, a levé.
 */
suspend fun <T> withSlowNotice(onSlow: (Boolean) -> Unit, block: suspend () -> T): T = coroutineScope {
    var slow = false
    val notice = launch {
        delay(SLOW_NOTICE_MS)
        slow = true
        onSlow(true)
    }
    try {
        block()
    } finally {
        // Once joined, the notice has either told onSlow(true) or never will.
        withContext(NonCancellable) { notice.cancelAndJoin() }
        if (slow) onSlow(false)
    }
}
