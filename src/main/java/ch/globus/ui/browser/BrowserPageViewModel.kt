/*
 * Holds the state and events behind the in-app browser screen: a shop web view driven by
 * WebViewInstruction values, an external-URL overlay, a barcode scanner and a chain of permission
 * prompts. Web pages call the @JavascriptInterface methods, which either switch to the main
 * dispatcher and set Compose state or emit into shared flows the UI collects, or block until a
 * main-thread answer is ready. Native callers such as navigated, barcodeScanned and stopScanner
 * feed the same instruction flow. The permission chain runs start, then
 * notificationPermissionsSet, locationPermissionSet and backgroundPermissionSet, each reading
 * AppSettings and publishing the next PermissionRequestStep. Login state is re-derived from
 * cookies on every navigation and pushed to the page when it changes.
 */
package ch.globus.ui.browser

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Build
import android.os.SystemClock
import android.print.PrintJob
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.globus.BootstrapData
import ch.globus.CertificateVerifier
import ch.globus.CsrfTokenSource
import ch.globus.CustomerApplication
import ch.globus.ROOT_URL
import ch.globus.data.AppSettings
import ch.globus.data.AppSettingsRepository
import ch.globus.data.PushNotificationData
import ch.globus.exprintln
import ch.globus.isUserLoggedIn
import ch.globus.models.WebViewInstruction
import ch.globus.services.CookieManager
import ch.globus.services.CrashlyticsManager
import ch.globus.services.EmarsysManager
import ch.globus.services.FirebaseManager
import com.emarsys.Emarsys
import java.io.ByteArrayInputStream
import java.net.URI
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Android calls the annotated bridge methods on a WebView background thread, not the main thread,
 * which is why they launch on Dispatchers.Main or block on it before touching state.
 */
class BrowserPageViewModel(
    private val appSettings: AppSettingsRepository,
    private val certificateVerifier: CertificateVerifier,
    private val csrfTokenSource: CsrfTokenSource,
    private val firebaseManager: FirebaseManager,
    private val crashlyticsManager: CrashlyticsManager,
    private val cookieManager: CookieManager,
    private val emarsysManager: EmarsysManager,
) : ViewModel() {
    /**
     * Deadline for a second back press; null until the first press, see canCloseApp.
     */
    private var expirationBackClick: Instant? = null
    /**
     * Last URL reported by navigated; openShopFromUrl compares against it to skip repeat
     * navigations, and stopScanner replays it.
     */
    var lastShopAddress: String? = null
    /**
     * elapsedRealtime() stamp of when initialShopUrl was consumed; drives the quiet window in
     * handleInitialShopUrl.
     */
    private var initialShopUrlResetTime: Long? = null
    /**
     * Absolute URL from the app link that launched the app, or null; the first
     * handleInitialShopUrl call clears it.
     */
    var initialShopUrl: String?
    var printJob: PrintJob? = null
    var hideSplashScreen: (() -> Unit)? = null

    /**
     * Observed by Compose; openShopFromUrl sets it false for the "undefined" and "about:blank"
     * values.
     */
    var isShopWebViewVisible: Boolean by mutableStateOf(false)
    /**
     * Non-null while an external page is shown over the shop; externalNavigation uses it to detect
     * that overlay.
     */
    var externalUrl: String? by mutableStateOf(null)
    /**
     * Bottom inset reported by the page through bootCompleted, in dp.
     */
    var bottomShopMargin: Dp by mutableStateOf(0.dp)

    private val _navigateToSettings = MutableSharedFlow<Unit>()
    val navigateToSettings: SharedFlow<Unit> = _navigateToSettings.asSharedFlow()

    private val _shareUrlItem = MutableSharedFlow<ShareItem>()
    val shareUrlItem: SharedFlow<ShareItem> = _shareUrlItem.asSharedFlow()

    /**
     * A StateFlow, so a late collector still sees the current prompt; starts at None and is moved
     * to Notifications, Location, BackgroundLocation or Done by the handlers below.
     */
    private val _permissionRequestStep = MutableStateFlow(PermissionRequestStep.None)
    val permissionRequestStep: StateFlow<PermissionRequestStep> = _permissionRequestStep.asStateFlow()

    private val _rateMeRequest = MutableSharedFlow<Unit>()
    val rateMeRequest: SharedFlow<Unit> = _rateMeRequest.asSharedFlow()

    private val _printPage = MutableSharedFlow<Unit>()
    val printPage: SharedFlow<Unit> = _printPage.asSharedFlow()

    /**
     * Internal, and this ViewModel is passed to reportNavigatedShop and the message handlers; with
     * no replay, an instruction emitted while nothing collects is dropped.
     */
    internal val _webViewInstructions = MutableSharedFlow<WebViewInstruction>()

    /**
     * Turns true once the page answers through respondToNativePing; nothing here resets it.
     */
    private val _isServerReady = MutableStateFlow(false)
    val isServerReady: StateFlow<Boolean> = _isServerReady.asStateFlow()

    val webViewInstruction: SharedFlow<WebViewInstruction> = _webViewInstructions.asSharedFlow()

    var isScannerVisible: Boolean by mutableStateOf(false)

    private val _pushNotificationDataState = MutableStateFlow(PushNotificationData.empty)
    val pushNotificationDataState: StateFlow<PushNotificationData> = _pushNotificationDataState.asStateFlow()

    init {
        // Relative app links are prefixed with the shop origin before use.
        initialShopUrl = BootstrapData.appLink?.toString()?.let { getPushNotificationLinkAbsoluteUrl(it) }
        // Clears the first-launch flag; the write happens only while the stored flag is still
        // true.
        viewModelScope.launch {
            val currentSettings = appSettings.getSettings().first()
            if (currentSettings.isFirstLaunch) {
                appSettings.saveSettings(currentSettings.copy(isFirstLaunch = false))
            }
        }

        // Set up collector for notification navigation URLs
        viewModelScope.launch {
            // Each emission is only a trigger: the URL is taken from the shared atomic holder, so
            // if another consumer already took it, validatedUrl is null and nothing is emitted.
            CustomerApplication.notificationsNavigateUrlFlow.collect { url ->
                if (url != null) {
                    // Atomic update to avoid race condition - only one thread can get the non-null URL
                    val validatedUrl = CustomerApplication.notificationsNavigateUrl.getAndSet(null)
                    validatedUrl?.let {
                        exprintln(
                            "Got external link (notification) to follow to webview, internal string " + it
                        )
                        _webViewInstructions.emit(
                            WebViewInstruction.NavigateShop(
                                getPushNotificationLinkAbsoluteUrl(it)
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Example: with initialShopUrl set, the call clears it, stamps the time and returns true; a
     * call 3 s later returns false; one 6 s later drops the stamp and returns true, as does every
     * call after that.
     */
    fun handleInitialShopUrl(): Boolean {
        if (initialShopUrl != null) {
            initialShopUrl = null
            initialShopUrlResetTime = SystemClock.elapsedRealtime()
        } else if (initialShopUrlResetTime != null) {
            val elapsedTime = SystemClock.elapsedRealtime() - initialShopUrlResetTime!!
            if (elapsedTime < 5000) {
                // Ignore handling shop url for 5s, assume it has been handled already.
                return false
            } else {
                initialShopUrlResetTime = null
            }
        }
        return true
    }

    /**
     * Absolute URLs pass unchanged; otherwise the shop origin is prefixed and a slash inserted
     * when missing, so "sale" and "/sale" both become the origin plus "/sale".
     */
    internal fun getPushNotificationLinkAbsoluteUrl(relativeUrl: String): String {
        if (Uri.parse(relativeUrl).isAbsolute) return relativeUrl
        return "https://www.globus.ch${if (!relativeUrl.startsWith("/")) "/" else ""}$relativeUrl"
    }

    fun getInitialUrl(): String {
        return ROOT_URL
    }

    /**
     * Below Android 13 notifications need no runtime grant, so true is returned.
     */
    fun doesHaveNotificationsPermissions(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * A missing notification grant on Android 13+ publishes Notifications and stops, leaving the
     * location step to notificationPermissionsSet; otherwise Location is published only if never
     * asked before, else the step stays unchanged.
     */
    suspend fun start(context: Context) {
        val settings = getSettings()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                exprintln("Going for Notifications request")
                _permissionRequestStep.emit(PermissionRequestStep.Notifications)
                return
            }
        }

        if (settings.didAskForLocation) {
            return
        }

        exprintln("Going for Location request")
        _permissionRequestStep.emit(PermissionRequestStep.Location)
    }

    /**
     * Enables Emarsys geofencing only when fine location, and on Android 10+ also background
     * location, are granted and it is not yet on; the local helper shadows the member
     * enableGeofencing, which goes through emarsysManager instead.
     */
    fun onResumePermissions(context: Context) {
        fun enableGeofencing() {
            val geofence = Emarsys.geofence
            val shouldEnableGeofencing =
                (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                } else true
            if (shouldEnableGeofencing && !geofence.isEnabled) {
                geofence.enable()
            }
        }
        enableGeofencing()
    }

    /**
     * Publishes Location only if it was never asked; the grant result does not change the next
     * step.
     */
    fun notificationPermissionsSet(context: Context, @Suppress("UNUSED_PARAMETER") isGranted: Boolean) {
        viewModelScope.launch {
            val settings = getSettings()
            if (!settings.didAskForLocation) {
                exprintln("Going for Location request")
                _permissionRequestStep.emit(PermissionRequestStep.Location)
            }
        }
    }

    /**
     * didAskForLocation is saved before the next step is published, so a later start will not
     * prompt for location again whatever the answer was.
     */
    fun locationPermissionSet(isGranted: Boolean) {
        viewModelScope.launch {
            val settings = getSettings()

            saveSettings(
                settings.copy(
                    didAskForLocation = true
                )
            )

            exprintln("location $isGranted")

            if (isGranted) {
                exprintln("Going for Background request")
                _permissionRequestStep.emit(PermissionRequestStep.BackgroundLocation)
            } else {
                exprintln("Going for Done")
                _permissionRequestStep.emit(PermissionRequestStep.Done)
            }
        }
    }

    /**
     * Geofencing needs both the background grant and the tracking consent stored by
     * updateConsents; Done is published in every case.
     */
    fun backgroundPermissionSet(isGranted: Boolean) {
        viewModelScope.launch {
            val settings = getSettings()
            if (isGranted && settings.didUserApproveTracking) {
                enableGeofencing()
            }

            exprintln("background $isGranted")
            _permissionRequestStep.emit(PermissionRequestStep.Done)
        }
    }

    suspend fun getSettings(): AppSettings {
        return appSettings.getSettings().first()
    }

    suspend fun saveSettings(settings: AppSettings) {
        appSettings.saveSettings(appSettings = settings)
    }

    fun enableGeofencing() {
        emarsysManager.setGeofencing(true)
    }

    /**
     * Example: a first press at time t returns false and sets the deadline to t+2 s; a press at
     * t+1.5 s returns true; a press at t+3 s returns false and sets a new deadline.
     */
    fun canCloseApp(): Boolean {
        val now = LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()

        if (expirationBackClick == null || now.isAfter(expirationBackClick)) {
            expirationBackClick = now.plusSeconds(2)
            return false
        } else {
            return true
        }
    }

    /**
     * Android 10+ exposes the X509Certificate directly; older versions rebuild it from the saved
     * bundle. A missing certificate counts as invalid without consulting the verifier.
     */
    fun validateCertificate(cert: SslCertificate): Boolean {
        val x509Certificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cert.x509Certificate
        } else {
            getX509Certificate(cert)
        }
        return x509Certificate != null && certificateVerifier.verifyCertificate(x509Certificate)
    }

    /**
     * Returns null when the bundle holds no certificate bytes or they fail to parse; the parse
     * error is logged, not thrown.
     */
    private fun getX509Certificate(sslCertificate: SslCertificate): Certificate? {
        val bundle = SslCertificate.saveState(sslCertificate)
        return bundle.getByteArray("x509-certificate")?.let { bytes ->
            try {
                ByteArrayInputStream(bytes).use { inputStream ->
                    val certificateFactory = CertificateFactory.getInstance("X.509")
                    certificateFactory.generateCertificate(inputStream)
                }
            } catch (e: CertificateException) {
                exprintln("Failed creating certificate from server ${e.message}")
                null
            }
        }
    }

    /**
     * Stores the URL, logs a screen view by path and compares the cookie login state with the
     * global isUserLoggedIn flag.
     */
    fun navigated(url: String) {
        lastShopAddress = url
        exprintln("Stored navigated $url")
        // about:blank is still stored as lastShopAddress but skips analytics and login checks.
        if (url == "about:blank") {
            Log.e("MainActivity", "Navigated to about:blank url")
            return
        }

        // Detect and handle logging in and out of the shop client.

        try {
            // URI throws on malformed input; the catch below logs it, so navigation reporting
            // never propagates an error.
            val uri = URI(url)
            firebaseManager.logScreenView(uri.path, url)

            val user = cookieManager.getGlobusUser()
            val currentLoggedIn = user != null
            // Only a change in login state triggers the page update, the Emarsys login or logout
            // and the profile cookie copy; user is non-null in the login branch because
            // currentLoggedIn was derived from it.
            if (isUserLoggedIn != currentLoggedIn) {
                isUserLoggedIn = currentLoggedIn
                viewModelScope.launch {
                    _webViewInstructions.emit(WebViewInstruction.SetIsUserLoggedIn(currentLoggedIn))
                }
                if (isUserLoggedIn) {
                    // login.
                    emarsysManager.markUserAsLoggedIn(user!!.Id)
                } else {
                    // logout.
                    emarsysManager.markUserAsLoggedOut()
                }

                cookieManager.copyProfileCookie()
            }

            // Every navigation, with or without a login change, goes to reportNavigatedShop in a
            // coroutine, so this method returns before reporting finishes.
            val navigateInstruction = WebViewInstruction.ShopNavigated(url)
            viewModelScope.launch {
                reportNavigatedShop(url, this@BrowserPageViewModel, navigateInstruction)
            }

        } catch (err: Exception) {
            // Log but never propagate exceptions.
            Log.e("MainActivity", "Failed reporting screen view", err)
        }
    }

    fun openExternalUrl(uri: Uri) {
        externalUrl = uri.toString()
    }

    /**
     * Only a link to the shop host while the overlay is open closes the overlay and sends the full
     * URL to the shop; other hosts, or a null host from a relative URL, are ignored.
     */
    fun externalNavigation(url: String) {
        val host = URI(url).host
        if (host == "www.globus.ch" && externalUrl != null) {
            closeExternalContent()
            openShopFromUrl(url, true)
        }
    }

    fun closeExternalContent() {
        externalUrl = null
    }

    // Check cookies for whether the user seems logged in.
    private fun checkCurrentLoggedInStatus(): Boolean {
        return cookieManager.getGlobusUser() != null
    }

    /**
     * Replaces the previous payload; the StateFlow skips notifying when it equals the current
     * value.
     */
    fun pushNotificationDataReceived(data: PushNotificationData) {
        _pushNotificationDataState.value = data
    }

    @JavascriptInterface
    fun bootCompleted(navigationHeight: Float) {
        exprintln("bootCompleted with $navigationHeight")
        viewModelScope.launch(Dispatchers.Main) {
            // ensure invoked by main thread
            bottomShopMargin = navigationHeight.dp
        }
    }

    /**
     * Returns an empty string when no token is held.
     */
    @JavascriptInterface
    fun getCsrfToken(): String {
        return csrfTokenSource.csrfToken.orEmpty()
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        // Keeps at most the first three dot-separated parts of the version string; a string with
        // three parts is returned unchanged.
        val version = "3.0.6".split('.').take(3).joinToString(".")
        exprintln("Version number requested $version")
        return version
    }

    /**
     * Blocks the calling bridge thread until the cookie check has run on the main dispatcher, so
     * the page gets a synchronous answer.
     */
    @JavascriptInterface
    fun getIsUserLoggedIn(): Boolean = runBlocking(Dispatchers.Main) {
        checkCurrentLoggedInStatus()
    }

    @JavascriptInterface
    fun openShop(url: String) {
        exprintln("Open shop request: $url")
        openShopFromUrl(url, false)
    }

    /**
     * With isAbsolute false, url is a path appended to the shop origin; openShop passes paths and
     * externalNavigation passes full URLs.
     */
    private fun openShopFromUrl(url: String, isAbsolute: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            isShopWebViewVisible = url != "undefined" && url != "about:blank"
            if (isShopWebViewVisible) {
                val urlCandidate = if (isAbsolute) url else "https://www.globus.ch$url"
                exprintln("openShopFromUrl: lastShopAddress=$lastShopAddress and candidate is $urlCandidate")
                // Prevents reloading the current page, e.g. openShop("/cart") while
                // lastShopAddress already equals the origin plus "/cart".
                if (lastShopAddress == urlCandidate) {
                    // Same url was passed, nothing happens here
                    exprintln("Shop is already at $urlCandidate, won't navigate once more")
                    return@launch
                }
                exprintln("Navigating to $urlCandidate")
                _webViewInstructions.emit(WebViewInstruction.NavigateShop(urlCandidate))
            } else {
                exprintln("shop web view is hidden")
            }
        }
    }

    /**
     * Returns true at once; the visibility change happens later on the main dispatcher.
     */
    @JavascriptInterface
    fun toggleScanner(isOpen: Boolean): Boolean {
        viewModelScope.launch(Dispatchers.Main) {
            isScannerVisible = isOpen
        }
        return true
    }

    /**
     * With a known last address it re-emits ShopNavigated for that URL rather than hiding the
     * scanner; only when no address is known is isScannerVisible set false here.
     */
    fun stopScanner() {
        viewModelScope.launch(Dispatchers.Main) {
            // The local copy gives a stable value for the smart cast, since the property is public
            // and mutable.
            val lastShopAddress = lastShopAddress
            if (lastShopAddress != null) {
                val navigationInstruction = WebViewInstruction.ShopNavigated(lastShopAddress)
                _webViewInstructions.emit(navigationInstruction)
            } else {
                isScannerVisible = false
            }
        }
    }

    /**
     * Blocks the bridge thread until handleMessageToNative finishes on the main dispatcher and
     * hands its Boolean back to the page.
     */
    @JavascriptInterface
    fun messageToNative(methodName: String, payload: String): Boolean {
        exprintln("messageToNative: $methodName $payload")
        return runBlocking(Dispatchers.Main) {
            handleMessageToNative(methodName, payload, this@BrowserPageViewModel)
        }
    }

    @JavascriptInterface
    fun userCentricsLoaded() {}

    /**
     * Posts a one-shot event for the UI to print; with no collector at that moment the event is
     * lost, as with the other Unit events below.
     */
    @JavascriptInterface
    fun print() {
        viewModelScope.launch(Dispatchers.Main) {
            _printPage.emit(Unit)
        }
    }

    @JavascriptInterface
    fun rateMeRequested() {
        viewModelScope.launch(Dispatchers.Main) {
            _rateMeRequest.emit(Unit)
        }
    }

    /**
     * Same blocking pattern as messageToNative, with handleSendMessageToShop deciding the result.
     */
    @JavascriptInterface
    fun sendMessageToShop(methodName: String, payload: String): Boolean {
        return runBlocking(Dispatchers.Main) {
            handleSendMessageToShop(
                methodName, payload, this@BrowserPageViewModel
            )
        }
    }

    @JavascriptInterface
    fun sendOutcomeWithValue(name: String, value: Float) {
        emarsysManager.sendOutcome(name, value)
    }

    /**
     * Uses the application context, since the bridge call carries none.
     */
    @JavascriptInterface
    fun getNotificationsPermission(): Boolean {
        return doesHaveNotificationsPermissions(CustomerApplication.context)
    }

    @JavascriptInterface
    fun openAppNotificationSettings() {
        viewModelScope.launch(Dispatchers.Main) {
            _navigateToSettings.emit(Unit)
        }
    }

    @JavascriptInterface
    fun shareUrl(title: String, url: String) {
        viewModelScope.launch(Dispatchers.Main) {
            _shareUrlItem.emit(
                ShareItem(title = title,
                    url = url)
            )
        }
    }

    /**
     * Applies consent to Firebase, Crashlytics and Emarsys immediately, then stores it
     * asynchronously; backgroundPermissionSet reads the stored value to decide on geofencing.
     */
    @JavascriptInterface
    fun updateConsents(allowedTracking: Boolean) {
        exprintln("Got consent $allowedTracking")

        firebaseManager.setEnabled(allowedTracking)
        crashlyticsManager.setEnabled(allowedTracking)
        emarsysManager.setTracking(allowedTracking)
        viewModelScope.launch {
            saveSettings(getSettings().copy(didUserApproveTracking = allowedTracking))
        }
    }

    /**
     * Scanned codes reach the page as ScannedCode instructions through the shared instruction
     * flow.
     */
    fun barcodeScanned(code: String) {
        exprintln("Code $code scanned")
        viewModelScope.launch(Dispatchers.Main) {
            _webViewInstructions.emit(WebViewInstruction.ScannedCode(code))
        }
    }

    /**
     * The page's reply to a native ping sets isServerReady; emitting into a StateFlow does not
     * suspend.
     */
    @JavascriptInterface
    fun respondToNativePing() {
        exprintln("ping received")
        viewModelScope.launch {
            _isServerReady.emit(true)
        }
    }
}
