package fr.alvoro.aidant

import android.content.Context
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.AppPrefs
import org.junit.rules.ExternalResource
import stubs.BoxStub
import stubs.HaaServerStub

/** The stand-ins start, and the app is given the server's address, before the activity. */
class AidantStands : ExternalResource() {
    lateinit var server: HaaServerStub
    lateinit var box: BoxStub

    override fun before() {
        server = HaaServerStub.start()
        box = BoxStub.start(server)
        AppPrefs(ApplicationProvider.getApplicationContext<Context>()).serverUrl = server.url
        forgetViewModelFactory()
    }

    override fun after() {
        box.stop()
        server.stop()
        forgetViewModelFactory()
    }

    /**
     * Robolectric keeps statics between tests: the view model factory would still hold the
     * Application of an earlier test, and with it that test's preferences.
     */
    private fun forgetViewModelFactory() =
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
