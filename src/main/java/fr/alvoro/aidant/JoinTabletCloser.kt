/*
 * Closes the call session handed in by its caller.
 */
package fr.alvoro.aidant

import fr.alvoro.core.CallSession

/** Ferme la session passée, depuis joinTablet(). */
fun joinTabletCloser(next: CallSession) {
        next.close()
    }
