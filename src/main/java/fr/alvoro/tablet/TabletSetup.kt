/*
 * Pairs this tablet with a server and finds the local box, returning a SetupResult for every
 * expected failure instead of throwing. run checks its inputs before any network call, then picks
 * a server, logs in, resolves a household from the account's role, locates the box, registers the
 * tablet and only then writes config and the offline login cache. completePairing skips the login
 * and reuses locateBox with a token it already holds. Config is written only at the very end, so
 * an attempt that fails partway leaves it unchanged.
 */
package fr.alvoro.tablet

import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.BoxAddress
import fr.alvoro.core.Ids
import fr.alvoro.core.OfflineLogins
import fr.alvoro.core.PairingPoll
import java.util.concurrent.CancellationException

/**
 * La séquence d'appairage d'une tablette, plus la localisation du boîtier.
 */
class TabletSetup(private val config: TabletConfig, private val cache: OfflineLogins) {

    /**
     * Appairage par identifiant et mot de passe ; l'adresse du boîtier peut être saisie à la
     * main ou laissée vide.
     */
    suspend fun run(
        boxRaw: String,
        login: String,
        password: String,
        s: String,
        householdId: String?,
    ): SetupResult {
        // The room label comes from s and is validated after trimming.
        val room = s.trim()
        if (!Ids.isValidLabel(room)) return SetupResult.Failed("Pièce : 1 à 40 caractères.")

        val typedBox = BoxAddress.fromInput(boxRaw)
        // A blank box field means the box address is unknown and is allowed. Only non-blank text
        // that does not parse is rejected.
        if (boxRaw.isNotBlank() && typedBox == null)
            return SetupResult.Failed("Adresse IP invalide. Exemple : 192.168.1.42")

        val knownServer = Ids.normalizeServerUrl(config.serverUrl)
        // At least one server source is required. This check is what lets the else branch below
        // use knownServer!! without it being null.
        if (typedBox == null && knownServer == null)
            return SetupResult.Failed(
                "Cette version de l'app ne connaît pas l'adresse du serveur : " +
                    "installe la version fournie par ton installateur.")

        // The password is tested with isEmpty and is never trimmed, so a password made only of
        // spaces is sent as typed. The login is trimmed before use.
        if (login.isBlank() || password.isEmpty())
            return SetupResult.Failed("Identifiant et mot de passe requis")

        // Quel serveur utiliser ? Celui qu'annonce le boîtier si son adresse est saisie,
        // sinon celui de la configuration.
        val server: String
        if (typedBox != null) {
            val info = try {
                BoxClient(typedBox).info()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return SetupResult.Failed(
                    "Le boîtier ne répond pas à cette adresse. Vérifie l'adresse IP et " +
                        "que la tablette est sur le même réseau.")
            }
            val announced = info.serverUrl
            if (announced.isNullOrBlank()) return SetupResult.Failed(
                "Le boîtier n'annonce aucune adresse de serveur. Il faut renseigner SERVER_URL " +
                    "dans son fichier .env, puis le redémarrer.")
            // A null result from normalizeServerUrl means the announced URL is unusable.
            server = Ids.normalizeServerUrl(announced)
                ?: return SetupResult.Failed(
                    "Le boîtier annonce une adresse de serveur inutilisable ($announced). Il faut " +
                        "une adresse publique en https:// dans SERVER_URL (jamais 127.0.0.1), " +
                        "puis redémarrer le boîtier.")
        } else {
            // This cannot be null here because of the check on knownServer and typedBox above.
            server = knownServer!!
        }

        return try {
            val anon = ApiClient(server, null)
            // The client has no bearer token because it is used only to log in. Later calls go
            // through api, which carries the session token.
            val session = anon.login(login.trim(), password)
            val account = session.account
            val api = ApiClient(server, bearer = session.token)

            // For an installer with no householdId, zero households fails, one is picked
            // automatically, and several return NeedsHousehold so the caller can call run again
            // with a chosen id. Other roles need the "settings" permission and pass householdId
            // through, possibly null.
            val hid = when (account.role) {
                "admin" -> return SetupResult.Failed(
                    "L'admin du serveur n'a pas accès aux maisons.")
                "installer" -> householdId ?: run {
                    val choices = api.installerHouseholds()
                    when (choices.size) {
                        0 -> return SetupResult.Failed(
                            "Aucune maison n'est accessible à cet installateur.")
                        1 -> choices.first().id
                        else -> return SetupResult.NeedsHousehold(choices)
                    }
                }
                else -> {
                    if (!account.has("settings")) return SetupResult.Failed(
                        "Seul le compte principal de la maison (ou un compte autorisé à " +
                            "modifier les réglages) peut ajouter une tablette.")
                    householdId
                }
            }

            // Où joindre le boîtier : l'adresse tapée à la main, sinon celle que le serveur
            // connaît.
            val boxUrl = typedBox ?: when (val located = locateBox(api, hid)) {
                is Located.Found -> located.url
                is Located.Failed -> return SetupResult.Failed(located.message)
            }

            // The tablet is registered only after the box has been found, so an unreachable box
            // never leads to a token being issued.
            val token = api.registerTablet(config.tabletId, room, hid)
            config.apply(room = room, serverUrl = server, tabletToken = token, boxLocalUrl = boxUrl)
            // The trimmed login and the raw password are cached only after a successful pairing.
            cache.put(login.trim(), password, account)
            SetupResult.Done
        } catch (error: ApiException) {
            // Only ApiException is mapped to a failure. Any other exception propagates to the
            // caller.
            SetupResult.Failed(error.message ?: "")
        }
    }

    /**
     * Deuxième phase du jumelage : le serveur vient de donner les identifiants de cette tablette.
     * Reste à savoir où joindre le boîtier, que le serveur indique.
     */
    suspend fun completePairing(server: String, approved: PairingPoll.Approved): SetupResult {
        val api = ApiClient(server, bearer = approved.tabletToken)
        return try {
            // The household is null because the approved tablet token alone identifies the tablet.
            when (val located = locateBox(api, null)) {
                is Located.Found -> {
                    config.apply(
                        room = approved.label,
                        serverUrl = server,
                        tabletToken = approved.tabletToken,
                        boxLocalUrl = located.url,
                    )
                    SetupResult.Done
                }
                is Located.Failed -> SetupResult.Failed(located.message)
            }
        } catch (error: ApiException) {
            SetupResult.Failed(error.message ?: "")
        }
    }

    /**
     * Keeps the outcome of locateBox private. Each caller maps Failed onto its own
     * SetupResult.Failed.
     */
    private sealed interface Located {
        data class Found(val url: String) : Located
        data class Failed(val message: String) : Located
    }

    /**
     * Demande l'adresse du boîtier au serveur, et vérifie qu'elle répond depuis ce réseau-ci.
     */
    private suspend fun locateBox(api: ApiClient, household: String?): Located {
        val localUrl = try {
            api.boxLocalUrl(household)
        } catch (error: ApiException) {
            return Located.Failed(error.message ?: "")
        }
        // A null URL means the server has no address for the box yet, which is different from an
        // API error.
        if (localUrl == null) return Located.Failed(
            "Le serveur ne connaît pas encore l'adresse du boîtier (il doit être allumé et " +
                "en ligne depuis quelques minutes). Réessaie dans quelques minutes.")
        try {
            // The response is discarded. The call only proves that the box answers from this
            // network.
            BoxClient(localUrl).info()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Located.Failed(
                "Le serveur indique le boîtier à ${BoxAddress.display(localUrl)}, mais il ne " +
                    "répond pas depuis cette tablette. Vérifie qu'elle est sur le même " +
                    "réseau que le boîtier.")
        }
        return Located.Found(localUrl)
    }
}
