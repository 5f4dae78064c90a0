/*
 * Compiles this top-level extension into a JVM class named TabletConfigKt, where Java callers
 * reach it as a static method taking the config.
 */
@file:JvmName("TabletConfigKt")

package fr.alvoro.tablet

/** Asks the server for the Box's local URL, then checks it through the Box `info` call.
 *  Returns that URL, or `null` when the token or server URL is missing or either call fails. */
suspend fun TabletConfig.boxUrlFromServer(): String? {
    if (tabletToken.isBlank() || serverUrl.isBlank()) return null
    val candidate = runCatching { apiClient().boxLocalUrl() }.getOrNull() ?: return null
    // The info() result is discarded; only whether it throws matters.
    return runCatching { BoxClient(candidate).info(); candidate }.getOrNull()
}
