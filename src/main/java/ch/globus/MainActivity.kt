/*
 * Hosts the shop's Compose screen, which is a BrowserPage with a LoadingPage over it, behind the
 * system splash screen. It hands push notification and deep link data from launch and later
 * intents to a shared BrowserPageViewModel. attachBaseContext runs before onCreate and keeps the
 * unwrapped context that the composition later reads. The isAppLoaded flag links the view model's
 * hideSplashScreen callback, the pre-draw listener that holds the splash, and the choice between
 * delivering push data now or holding it in pushNotificationData until splashEnded.
 */
package ch.globus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import ch.globus.data.PushNotificationData
import ch.globus.system.CustomerContextWrapper
import ch.globus.system.Language
import ch.globus.ui.browser.BrowserPage
import ch.globus.ui.browser.BrowserPageViewModel
import ch.globus.ui.browser.BrowserPageViewModelFactory
import ch.globus.ui.loading.LoadingPage
import ch.globus.ui.theme.CustomerTheme

class MainActivity : CustomerActivity() {

    /**
     * Holds the first context passed to attachBaseContext, before the language wrapper is applied;
     * onCreate dereferences it with !!, so it must be set by then.
     */
    var originalContext: Context? = null
        private set

    private var pushNotificationData: PushNotificationData? = null
    private val viewModel by viewModels<BrowserPageViewModel> {
        BrowserPageViewModelFactory(this.application)
    }

    /**
     * While false, onPreDraw blocks drawing and incoming push data is held back; it starts true,
     * so both paths run at once unless something resets it.
     */
    private var isAppLoaded = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this before super.onCreate.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val passedIntent = this.intent

        val action = passedIntent?.action
        val data: Uri? = passedIntent?.data

        // Only a VIEW intent with a URI counts as an app link; otherwise the field is set to null
        // so an earlier launch's link does not carry over.
        if (action == Intent.ACTION_VIEW && data != null) {
            BootstrapData.appLink = data
        } else {
            BootstrapData.appLink = null
        }
        processPossiblePushNotification(passedIntent, "onCreate")

        viewModel.hideSplashScreen = {
            isAppLoaded = true
        }

        setContent {
            CustomerTheme {
                val snackBarHostState = remember { SnackbarHostState() }
                Scaffold(
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding(),
                    snackbarHost = {
                        SnackbarHost(snackBarHostState)
                    },
                ) { paddingValues: PaddingValues ->
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                    ) {
                        // Starts false and is set true only by BrowserPage's callback; nothing
                        // here resets it, so once hidden the loading page stays gone.
                        val isSafeToHideLoadingScreen = remember { mutableStateOf(false) }
                        val modifier = Modifier.fillMaxSize()

                        BrowserPage(
                            viewModel,
                            snackBarHostState,
                            originalContext!!,
                            modifier
                        ) {
                            isSafeToHideLoadingScreen.value = true
                        }

                        // Surface lays out its content in a Box, so LoadingPage is drawn on top of
                        // BrowserPage until the flag flips.
                        if (!isSafeToHideLoadingScreen.value) {
                            LoadingPage()
                        }
                    }
                }
            }
        }

        /**
         * The main entry point of the splash screen is here.
         * Keep the splash screen until the app content is loaded.
         */
        waitForAppContent()
    }

    private fun waitForAppContent() {
        // Set up an OnPreDrawListener to the root view.
        val content: View = findViewById(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                // Returning false cancels this frame, so the splash stays until isAppLoaded is
                // true; then the listener removes itself so the check runs no more.
                override fun onPreDraw(): Boolean {
                    // Check if the initial data is ready.
                    return if (isAppLoaded) {
                        // The content is ready. Start drawing.
                        content.viewTreeObserver.removeOnPreDrawListener(this)

                        splashEnded()

                        true
                    } else {
                        // The content is not ready. Suspend.
                        false
                    }
                }
            },
        )
    }

    private fun splashEnded() {
        // consume pushNotificationData
        pushNotificationData?.let {
            // Nulling the field after delivery means the same notification is not delivered a
            // second time.
            viewModel.pushNotificationDataReceived(it)
            pushNotificationData = null
        }
    }

    private fun processPossiblePushNotification(intent: Intent, from: String): Boolean {
        val topic = intent.extras?.getString("topic")
        val link = intent.extras?.getString("link")

        // Both the "topic" and "link" extras must be present; if either is missing the method
        // returns false and the caller can treat the intent as a deep link.
        if (topic != null && link != null) {
            val pushNotificationData = PushNotificationData(link, topic)

            if (isAppLoaded) {
                viewModel.pushNotificationDataReceived(pushNotificationData)
            } else {
                this.pushNotificationData = pushNotificationData
            }

            return true
        }
        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Push extras take priority; the intent's URI is used only when the intent is not a push
        // notification.
        if (!processPossiblePushNotification(intent, "onNewIntent")) {
            processDeepLink(intent)
        }
    }

    private fun processDeepLink(intent: Intent) {
        val data = intent.data
        if (data != null) {
            // A deep link reaches the view model as PushNotificationData, with the URI string as
            // the link and an empty topic.
            viewModel.pushNotificationDataReceived(PushNotificationData(data.toString(), ""))
        }
        // Replacing the activity's intent stops later reads of this.intent from seeing the link
        // again.
        this.intent = Intent()
    }

    private fun changeLanguage(language: Language) {
        TODO("Persist language")
    }

    override fun attachBaseContext(newBase: Context?) {
        if (originalContext == null) {
            originalContext = newBase
        }
        val ctx = if (newBase == null) {
            null
        } else {
            // Every attached context is wrapped with German, whatever the device locale.
            CustomerContextWrapper.create(newBase, Language.German)
        }
        super.attachBaseContext(ctx)
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
