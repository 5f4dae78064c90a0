/*
 * Runs LoginFlow against the server and box stubs over HTTP, with a real OfflineLogins on the
 * Robolectric context, and checks the order in which it asks them. The server's answer is final,
 * whether it accepts or refuses. The box decides only when the server can't be reached, and the
 * cache decides only when neither answers, within a limit in days. The last tests check the cache
 * and PasswordVerifier on their own.
 */
package fr.alvoro.core

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BoxStub
import stubs.HaaServerStub

/** LoginFlow over real HTTP: the server stand-in, then the box stand-in, then the offline cache. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    private lateinit var server: HaaServerStub
    private lateinit var box: BoxStub
    private lateinit var cache: OfflineLogins
    /**
     * A free port is taken from the system and released at once, so nothing listens there and
     * calls to this address fail to connect.
     */
    private val nowhere = "https://localhost:${ServerSocket(0).use { it.localPort }}"

    @Before
    fun start() {
        server = HaaServerStub.start()
        box = BoxStub.start(server)
        cache = OfflineLogins(ApplicationProvider.getApplicationContext<Context>())
    }

    @After
    fun stop() {
        box.stop()
        server.stop()
    }

    private fun login(serverUrl: String, boxUrl: String?, login: String, password: String) =
        runBlocking { LoginFlow(serverUrl, boxUrl, cache, 30).login(login, password) }

    @Test
    fun serverAcceptsAndRefreshesTheCache() {
        // The login is trimmed, so " marie " becomes the account id marie.
        val outcome = login(server.url, box.url, " marie ", MARIE_PASSWORD) as LoginOutcome.Connected
        assertEquals("server", outcome.session.source)
        assertEquals("marie", outcome.session.account.id)
        // A server login rewrites the cache, so the same password is then allowed offline.
        assertTrue(cache.inspect("marie", MARIE_PASSWORD, 30) is CacheCheck.Allowed)
    }

    @Test
    fun serverRefusalIsFinalEvenWhenTheCacheWouldAllow() {
        val account = (login(server.url, null, "marie", MARIE_PASSWORD) as LoginOutcome.Connected).session.account
        cache.put("marie", "ancien-mot-de-passe", account)
        val outcome = login(server.url, box.url, "marie", "ancien-mot-de-passe")
        // The cache holding this password changes nothing: the server's refusal message comes
        // back.
        assertEquals(LoginOutcome.Refused("Identifiant ou mot de passe incorrect."), outcome)
    }

    @Test
    fun unreachableServerFallsBackToTheBox() {
        val outcome = login(nowhere, box.url, "paul", PAUL_PASSWORD) as LoginOutcome.Connected
        assertEquals("box", outcome.session.source)
        assertTrue(cache.inspect("paul", PAUL_PASSWORD, 30) is CacheCheck.Allowed)
        // The box's refusal is final too.
        assertTrue(login(nowhere, box.url, "paul", "faux") is LoginOutcome.Refused)
    }

    @Test
    fun bothUnreachableLeaveTheDecisionToTheCache() {
        // This first login goes through the server with no box, only to fill the cache and obtain
        // the account.
        val account = (login(server.url, null, "paul", PAUL_PASSWORD) as LoginOutcome.Connected).session.account
        box.stop()
        // Both are down and the password matches the cache, so the result is Offline with the
        // cached account.
        assertEquals(LoginOutcome.Offline(account), login(nowhere, box.url, "paul", PAUL_PASSWORD))

        // The refusal joins one sentence per source: the server, the box, then the cache's
        // verdict.
        val wrong = login(nowhere, box.url, "paul", "faux") as LoginOutcome.Refused
        assertEquals(
            "Serveur injoignable. Le boîtier ne répond pas non plus. " +
                "Le mot de passe ne correspond pas à celui enregistré sur cette tablette.",
            wrong.message,
        )
        // With no box address, the second sentence changes, and an unknown login has no cache
        // entry.
        val unknown = login(nowhere, null, "inconnu", "x") as LoginOutcome.Refused
        assertTrue(unknown.message.startsWith("Serveur injoignable. Aucune adresse de boîtier connue. Aucune connexion"))

        // Stored 31 days ago, one day past the 30-day limit.
        cache.put("paul", PAUL_PASSWORD, account, now = System.currentTimeMillis() - 31 * DAY_MS)
        val expired = login(nowhere, null, "paul", PAUL_PASSWORD) as LoginOutcome.Refused
        assertTrue(expired.message.endsWith("a expiré (plus de 30 jours)."))
    }

    @Test
    fun blankLoginIsRefusedBeforeAnyCall() {
        server.stop()
        // The server is stopped first, so these refusals can only come from the check on input
        // that is blank once trimmed.
        assertEquals(LoginOutcome.Refused("Identifiant et mot de passe requis"), login(server.url, box.url, "   ", "x"))
        assertEquals(LoginOutcome.Refused("Identifiant et mot de passe requis"), login(server.url, box.url, "paul", ""))
    }

    @Test
    fun cacheKeepsOneEntryPerLoginAndPurgesOnlyPastTheLimit() {
        val account = Account("anne", "aidant", "Anne", "h1", false, emptySet())
        val now = System.currentTimeMillis()
        cache.put("anne", "un", account, now = now - 30 * DAY_MS)
        // Logins are compared without case, so Anne replaces the entry of anne and only the
        // password deux remains.
        cache.put("Anne", "deux", account, now = now - 30 * DAY_MS)
        assertEquals(CacheCheck.WrongPassword, cache.inspect("ANNE", "un", 30, now))
        // The entry is exactly 30 days old: a 30-day purge keeps it and a 29-day purge removes it.
        cache.purge(30, now)
        assertEquals(account, cache.check("anne", "deux", 30, now))
        cache.purge(29, now)
        assertNull(cache.check("anne", "deux", 30, now))
        cache.put("anne", "trois", account)
        cache.clear()
        assertEquals(CacheCheck.Unknown, cache.inspect("anne", "trois", 30))
    }

    @Test
    fun verifierChecksPasswordsAgainstItsOwnStoredParameters() {
        val stored = PasswordVerifier.create("secret", iterations = 1_000)
        assertTrue(stored.startsWith("1000:"))
        assertTrue(PasswordVerifier.verify("secret", stored))
        assertFalse(PasswordVerifier.verify("Secret", stored))
        // Two hashes of one password differ, so verify has to work from the parameters stored with
        // each hash.
        assertFalse(PasswordVerifier.create("secret") == PasswordVerifier.create("secret"))
        // Malformed stored values give false instead of throwing.
        assertFalse(PasswordVerifier.verify("secret", "1000:pas-du-base64:%%"))
        assertFalse(PasswordVerifier.verify("secret", "abc"))
    }

    private companion object {
        const val MARIE_PASSWORD = "marie-mdp"
        const val PAUL_PASSWORD = "paul-mdp"
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
