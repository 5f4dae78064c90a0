/*
 * Logs in against the given server and rejects accounts whose role is not an aidant role.
 * Otherwise it saves the server, login and session, then shows the password change screen or home.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException

/** Corps de la coroutine lancée par login(). */
suspend fun AidantViewModel.loginRunner(server: String, login: String, password: String) {
                try {
                    val s = ApiClient(server, null).login(login.trim(), password)
                    if (s.account.role !in AIDANT_ROLES) {
                        _formError.value = "Ce compte n'est pas un compte d'aidant."
                    } else {
                        prefs.serverUrl = server; prefs.lastLogin = login.trim(); prefs.setSession(s)
                        _ui.value = if (s.account.mustChangePassword) Ui.ChangePassword else Ui.Home
                        // Push registration and refresh run only after the session has been saved.
                        registerPush(); refresh()
                    }
                } catch (e: ApiException) {
                    _formError.value = e.message
                } finally { _busy.value = false }
            }
