/*
 * Builds BrowserPageViewModel from the application's settings repository, the GoServerManager
 * server and its validator, and the platform service managers, and creates a new cookie store and
 * cookie manager on each create call.
 */
package ch.globus.ui.browser

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ch.globus.CustomerApplication
import ch.globus.services.CookieManager
import ch.globus.services.CookieManagerImpl
import ch.globus.services.CookieStore
import ch.globus.services.CookieStoreImpl
import ch.globus.services.CrashlyticsManagerImpl
import ch.globus.services.EmarsysManagerImpl
import ch.globus.services.FirebaseManagerImpl
import ch.globus.services.GoServerManager

class BrowserPageViewModelFactory(private val app: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This shadows the property, and the cast throws ClassCastException unless the application
        // is a CustomerApplication.
        val app = app as CustomerApplication
        val cookieStore: CookieStore = CookieStoreImpl()
        val cookieManager: CookieManager = CookieManagerImpl(cookieStore)
        // This returns BrowserPageViewModel whatever modelClass asks for, so the cast holds only
        // when that type is requested.
        @Suppress("UNCHECKED_CAST") return BrowserPageViewModel(
            app.appSettingsRepository,
            GoServerManager.server.validator,
            GoServerManager.server,
            FirebaseManagerImpl,
            CrashlyticsManagerImpl,
            cookieManager,
            EmarsysManagerImpl()
        ) as T
    }
}
