/*
 * Holds process-wide state: the preferences store, the login flag and the local server port. The
 * host and URL strings are rebuilt from the port on every read.
 */
package ch.globus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import ch.globus.services.CookieManagerImpl
import ch.globus.services.CookieStore
import ch.globus.services.CookieStoreImpl

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
var isUserLoggedIn = false

var goServerPort = 0

/**
 * These are getters, so they follow goServerPort after it changes. While the port is still 0, HOST
 * reads localhost:0.
 */
val HOST get() = "localhost:$goServerPort"
val URL get() = "https://$HOST"
val ROOT_URL get() = "$URL/embed/shop"

fun hostIsSet() {
    val cookieStore: CookieStore = CookieStoreImpl()
    val cookieManager = CookieManagerImpl(cookieStore)
    cookieManager.ensureAppCookie()
}

fun exprintln(text: String) {
    // Debug output is disabled
}
