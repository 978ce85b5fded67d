/*
 * Boots the app process: it publishes itself as a static instance, builds the settings repository,
 * starts the local server and prepares cookies. It then sets up push and in-app messaging with
 * itself as the event handler. A navigate event's url is both stored in an atomic slot and emitted
 * on a shared flow. A listener can collect the flow live or read the slot later.
 */
package ch.globus

import android.app.Application
import android.content.Context

import ch.globus.data.AppSettingsRepositoryImpl
import ch.globus.services.CookieManagerImpl
import ch.globus.services.CookieStore
import ch.globus.services.CookieStoreImpl
import ch.globus.services.CustomerNotificationChannel
import ch.globus.services.EmarsysManagerImpl
import ch.globus.services.GoServerManager

import com.emarsys.Emarsys
import com.emarsys.mobileengage.api.event.EventHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class CustomerApplication : Application(), EventHandler {

    companion object {
        private const val TAG = "Application"
        /**
         * This is assigned in the init block, before onCreate. Reading context before the
         * application object is constructed throws.
         */
        lateinit var instance: CustomerApplication

        val context: Context
            get() = instance.applicationContext

        val appUserAgentString: String = "; Customer/3.0.6"

        private val applicationScope: CoroutineScope = MainScope()

        /**
         * Replay and buffer are zero here, so a url emitted while nobody collects is dropped. The
         * atomic slot keeps it for readers that arrive later.
         */
        private val _notificationsNavigateUrl = MutableSharedFlow<String>()
        val notificationsNavigateUrlFlow: SharedFlow<String> = _notificationsNavigateUrl.asSharedFlow()

        /**
         * The url the flow signals; the view model takes it with getAndSet(null), so it navigates once.
         */
        val notificationsNavigateUrl = AtomicReference<String?>(null)
    }

    init {
        instance = this
    }

    lateinit var appSettingsRepository: AppSettingsRepositoryImpl
        private set

    override fun onCreate() {

        super.onCreate()

        // This must be assigned before the server starts, because GoServer's init reads
        // appSettingsRepository from the application.
        appSettingsRepository = AppSettingsRepositoryImpl(dataStore)

        exprintln("Starting server")
        GoServerManager.start(this)
        exprintln("Server started")

        val cookieStore: CookieStore = CookieStoreImpl()
        CookieManagerImpl(cookieStore).apply {
            copyProfileCookie()
            ensureAppCookie()
        }

        //
        // Setup Emarsys
        //
        CustomerNotificationChannel.create(this)
        EmarsysManagerImpl.initialize(this, merchantId = "YOUR_EMARSYS_APP_ID", applicationCode = "YOUR_EMARSYS_APPLICATION_CODE")
        Emarsys.push.setNotificationEventHandler(this)
        Emarsys.inApp.setEventHandler(this)
        EmarsysManagerImpl().setGeofencing(false)

        exprintln("Application ready")
    }

    // Handles events from push notifications and in-app messages
    override fun handleEvent(
        context: Context,
        eventName: String,
        payload: JSONObject?,
    ) {
        // Any other event name, or a null payload, is ignored.
        if (eventName == "navigate" && payload != null) {
            // A payload without "url" navigates nowhere.
            payload.optString("url").takeIf { it.isNotEmpty() }?.let { url ->
                notificationsNavigateUrl.set(url)
                // The slot is set synchronously first. The emit runs in a coroutine because emit
                // suspends and handleEvent does not.
                applicationScope.launch {
                    _notificationsNavigateUrl.emit(url)
                }
            }
        }
    }

    override fun onTerminate() {
        GoServerManager.stop()
        super.onTerminate()
    }
}
