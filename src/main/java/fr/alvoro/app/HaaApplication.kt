/*
 * Sets the default server address once, when the application process starts.
 */
package fr.alvoro.app

import android.app.Application
import fr.alvoro.core.ServerDefaults

class HaaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServerDefaults.configure(BuildConfig.HAA_SERVER_URL)
    }
}
