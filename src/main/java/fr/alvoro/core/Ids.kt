/*
 * Checks on what a person types: a server address and a room label.
 */
package fr.alvoro.core

import java.net.URI

object Ids {
    /** L'adresse https:// saisie, sans espaces ni « / » final ; null si elle est inutilisable. */
    fun normalizeServerUrl(raw: String): String? {
        val url = raw.trim().trimEnd('/')
        if (!url.startsWith("https://")) return null
        return url.takeIf { runCatching { URI(it).host }.getOrNull().isNullOrEmpty().not() }
    }

    /** Un nom de pièce : 1 à 40 caractères. */
    fun isValidLabel(label: String): Boolean = label.length in 1..40
}
