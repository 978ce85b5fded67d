/*
 * Launches MainActivity under Robolectric and checks startup. The loading page must stay until the
 * local page answers the ping, app links must reach the shop whether given at launch or while
 * running, the first launch must be recorded, and application start must set the app cookie and
 * notification channel. Each test ends the app so the next one launches fresh.
 */
package ch.globus

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import ch.globus.data.AppSettings
import ch.globus.ui.browser.CustomerWebViewImpl
import ch.globus.ui.browser.LocalWebViewImpl
import ch.globus.ui.browser.awaitLocalWebViewReady
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = startedApp()

    @After
    fun finish() {
        endApp()
    }

    /**
     * Finds the loading page by the indeterminate progress semantics its spinner carries.
     */
    private val loadingPage = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    @Test
    fun loadingPageStaysUntilTheLocalPageAnswersThePing() {
        val activity = launchMain()
        compose.waitForIdle()
        val local = activity.findView<LocalWebViewImpl>()
        // The local page loads the embed path from the local server's port, and both pages get the
        // native interface before any ping.
        assertEquals("https://localhost:$goServerPort/embed/shop", shadowOf(local).lastLoadedUrl)
        assertNotNull(shadowOf(local).getJavascriptInterface("native"))
        assertNotNull(shadowOf(activity.findView<CustomerWebViewImpl>()).getJavascriptInterface("native"))
        compose.onNode(loadingPage).assertExists()

        runFor(1_000)
        // After a second of looper time the local page has received a ping custom event, but with
        // no answer the loading page stays.
        assertTrue(shadowOf(local).lastEvaluatedJavascript.contains("new CustomEvent('ping')"))
        compose.onNode(loadingPage).assertExists()

        fromPage { activity.viewModel.respondToNativePing() }
        // The answer removes the loading page and keeps the same local web view instance.
        compose.waitForIdle()
        compose.onNode(loadingPage).assertDoesNotExist()
        assertEquals(local, activity.findView<LocalWebViewImpl>())

        // A wait that starts once the server is ready reports it at once.
        var reported = 0
        runBlocking { awaitLocalWebViewReady(activity.viewModel, mutableStateOf(null)) { reported++ } }
        assertEquals(1, reported)
    }

    @Test
    fun appLinkBecomesTheShopsFirstPage() {
        val activity = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.globus.ch/de/damen")))
        compose.waitForIdle()
        // A VIEW intent at launch replaces the shop's first page with its URI.
        assertEquals("https://www.globus.ch/de/damen", shadowOf(activity.findView<CustomerWebViewImpl>()).lastLoadedUrl)
    }

    @Test
    fun anAppLinkForTheRunningAppOpensInItsShop() {
        val activity = launchMain().awaitNextPermissionStep()
        // A link handed to the already running activity loads in that activity's shop.
        activity.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.globus.ch/de/herren")))
        compose.waitForIdle()
        assertEquals("https://www.globus.ch/de/herren", shadowOf(activity.findView<CustomerWebViewImpl>()).lastLoadedUrl)
    }

    @Test
    fun firstLaunchIsRecorded() {
        // Saving isFirstLaunch as true first keeps the result independent of earlier tests; the
        // launch must then store it as false.
        fromPage { runBlocking { app.appSettingsRepository.saveSettings(AppSettings(true, false, false)) } }
        launchMain()
        compose.waitForIdle()
        awaitSettings(app) { !it.isFirstLaunch }
    }

    @Test
    fun applicationStartSetsTheAppCookieAndTheNotificationChannel() {
        // Both are checked without launching the activity, so application start alone must set
        // them; the channel is looked up by the value of CustomerNotificationChannel.ID.
        assertTrue(CookieManager.getInstance().getCookie("https://www.shop.example").contains("gmapp=1"))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("Customer General"))
    }
}
