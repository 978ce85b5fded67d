/*
 * Drives both web views of a running MainActivity under Robolectric and checks the bridge between
 * them. It covers shop navigation and login state reaching the local page and Emarsys, messages
 * crossing as quoted JSON, the small native calls, back handling and the two timing guards. Each
 * test starts logged out with no Emarsys contact, waits past the permission step and looks up both
 * web views. finish ends the app so the next test launches fresh.
 */
package ch.globus

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import ch.globus.models.WebViewInstruction
import ch.globus.ui.browser.CustomerWebViewImpl
import ch.globus.ui.browser.LocalWebViewImpl
import ch.globus.ui.browser.WebViewInstructionCollector
import com.emarsys.Emarsys
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.viewModelScope
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * The empty rule launches nothing itself; it attaches to the activity each test launches, so
     * waitForIdle settles that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = startedApp()
    private val cookies = CookieManager.getInstance()
    private lateinit var activity: MainActivity
    private lateinit var shop: CustomerWebViewImpl
    private lateinit var local: LocalWebViewImpl

    @Before
    fun start() {
        // isUserLoggedIn and the Emarsys contact are process-wide, so they are reset before every
        // launch, or one test's login would leak into the next.
        isUserLoggedIn = false
        Emarsys.clearContact()
        activity = launchMain().awaitNextPermissionStep()
        compose.waitForIdle()
        // Both web views are looked up only after Compose is idle, once the activity has composed
        // them.
        shop = activity.findView()
        local = activity.findView()
    }

    @After
    fun finish() {
        endApp()
    }

    /** The shop page's history moving on, as WebView reports it. */
    private fun shopNavigatesTo(url: String) {
        shadowOf(shop).webViewClient.doUpdateVisitedHistory(shop, url, false)
        // Lets the work the history update starts finish before the test asserts.
        compose.waitForIdle()
    }

    /** The shop's place on screen: the holder Compose sizes (Robolectric's WebView measures nothing itself). */
    private val shopHeight get() = (shop.parent as View).height

    /**
     * Login is a profile cookie on the shop origin holding a token from profileToken for the given
     * user id; the tid and addrkey fields are fixed.
     */
    private fun logIn(id: String) =
        cookies.setCookie("https://www.shop.example", "profile=" + profileToken("""{"user":{"id":"$id","tid":"t","addrkey":"a"}}"""))

    @Test
    fun openShopShowsAndLoadsTheShopOnce() {
        // A relative path is loaded on the shop origin and gives the shop's holder visible height.
        fromPage { activity.viewModel.openShop("/de/damen") }
        compose.waitForIdle()
        assertTrue(shopHeight > 0)
        assertEquals("https://www.globus.ch/de/damen", shadowOf(shop).lastLoadedUrl)

        // Once the shop reports it is already at that path, a second openShop for it loads
        // nothing, so the blank page loaded in between stays the last load.
        shopNavigatesTo("https://www.globus.ch/de/damen")
        shop.loadUrl("about:blank")
        fromPage { activity.viewModel.openShop("/de/damen") }
        compose.waitForIdle()
        assertEquals("about:blank", shadowOf(shop).lastLoadedUrl)

        // The string undefined hides the shop, and its holder collapses to zero height.
        fromPage { activity.viewModel.openShop("undefined") }
        compose.waitForIdle()
        assertEquals(0, shopHeight)
    }

    @Test
    fun shopNavigationReachesTheLocalPageAndLoginChangesReachEmarsys() {
        val instructions = mutableListOf<WebViewInstruction>()
        // Collecting in the view model's scope records every instruction, in order, from here on.
        activity.viewModel.viewModelScope.launch { activity.viewModel.webViewInstruction.collect { instructions += it } }

        logIn("42")
        shopNavigatesTo("https://www.globus.ch/de/konto")
        // A login followed by navigation yields the login change first and the navigation after
        // it.
        assertEquals(
            listOf(WebViewInstruction.SetIsUserLoggedIn(true), WebViewInstruction.ShopNavigated("https://www.globus.ch/de/konto")),
            instructions
        )
        assertTrue(shadowOf(local).lastEvaluatedJavascript.contains("nativeShopNavigation"))
        // The local page gets the navigation as a nativeShopNavigation call with the URL
        // JSON-escaped, slashes included.
        assertTrue(shadowOf(local).lastEvaluatedJavascript.contains("de\\/konto"))
        // Login alone sets no Emarsys contact. Approving consents sets it to a pair holding the
        // logged-in id, and the profile cookie is also present on the local server's origin.
        assertNull(Emarsys.contact)
        fromPage { activity.viewModel.updateConsents(true) }
        assertEquals(7002 to "42", Emarsys.contact)
        assertTrue(cookies.getCookie("https://localhost").contains("profile="))

        instructions.clear()
        // While the login state stays the same, only the navigation is emitted.
        shopNavigatesTo("https://www.globus.ch/de/damen")
        assertEquals(listOf(WebViewInstruction.ShopNavigated("https://www.globus.ch/de/damen")), instructions)

        instructions.clear()
        // With cookies cleared, the next navigation emits the logged-out state first and clears
        // the Emarsys contact.
        cookies.removeAllCookies(null)
        shopNavigatesTo("https://www.globus.ch/de")
        assertEquals(WebViewInstruction.SetIsUserLoggedIn(false), instructions.first())
        assertNull(Emarsys.contact)

        instructions.clear()
        // Navigating to the blank page emits nothing at all.
        shopNavigatesTo("about:blank")
        assertTrue(instructions.isEmpty())
    }

    @Test
    fun messagesPassBetweenThePagesAsQuotedJson() {
        // messageToNative answers true when the local page is present, and the page receives the
        // payload as a JSON string literal with its inner quotes escaped.
        assertTrue(fromPage { activity.viewModel.messageToNative("cart", """{"count":2}""") })
        assertTrue(shadowOf(local).lastEvaluatedJavascript.contains("messageFromShop"))
        assertTrue(shadowOf(local).lastEvaluatedJavascript.contains("""jsonPayload: "{\"count\":2}""""))

        // The reverse call answers true and is evaluated in the shop page.
        assertTrue(fromPage { activity.viewModel.sendMessageToShop("login", "{}") })
        assertTrue(shadowOf(shop).lastEvaluatedJavascript.contains("messageFromNative"))
    }

    @Test
    fun messageToAMissingPageAnswersFalse() = runTest {
        // Both page states are null, so the collector has nowhere to deliver and completes each
        // message's result with false.
        val collector = WebViewInstructionCollector(activity.viewModel, mutableStateOf(null), mutableStateOf(null))
        val toShop = WebViewInstruction.MessageFromNative("login", "{}")
        val toLocal = WebViewInstruction.MessageFromShop("cart", "{}")
        collector.emit(toShop)
        collector.emit(toLocal)
        assertFalse(toShop.result.await())
        assertFalse(toLocal.result.await())
    }

    @Test
    fun smallBridgeCalls() {
        val viewModel = activity.viewModel
        assertEquals("3.0.6", fromPage { viewModel.getAppVersion() })
        assertFalse(fromPage { viewModel.getIsUserLoggedIn() })
        logIn("7")
        assertTrue(fromPage { viewModel.getIsUserLoggedIn() })

        // The height the page reports becomes bottomShopMargin, with 56 turning into 56.dp
        // unscaled.
        fromPage { viewModel.bootCompleted(56f) }
        assertEquals(56.dp, viewModel.bottomShopMargin)

        // Sharing starts a chooser wrapping an ACTION_SEND whose text is the URL; the title is not
        // checked.
        fromPage { viewModel.shareUrl("Jacke", "https://www.globus.ch/p/1") }
        compose.waitForIdle()
        val chooser = shadowOf(app).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND to "https://www.globus.ch/p/1", shared.action to shared.getStringExtra(Intent.EXTRA_TEXT))

        // Notification settings open the application details screen for this package.
        fromPage { viewModel.openAppNotificationSettings() }
        compose.waitForIdle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals(Uri.fromParts("package", "ch.globus", null), settings.data)

        // Robolectric's PrintManager has no print service behind it: it logs the request and starts no job.
        fromPage { viewModel.print() }
        compose.waitForIdle()
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print") })

        // rateMeRequested is only required not to throw while a second of looper time runs.
        fromPage { viewModel.rateMeRequested() }
        runFor(1_000)

        // A consent change is stored in the settings and also switches Crashlytics collection;
        // awaitSettings waits for the stored flag before the check.
        fromPage { viewModel.updateConsents(false) }
        awaitSettings(app) { !it.didUserApproveTracking }
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
        fromPage { viewModel.updateConsents(true) }
        awaitSettings(app) { it.didUserApproveTracking }
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
    }

    @Test
    fun backGoesBackInTheShopThenClosesOnASecondPress() {
        shadowOf(shop).pushEntryToHistory("https://www.globus.ch/de")
        shadowOf(shop).pushEntryToHistory("https://www.globus.ch/de/damen")
        // With history present, back makes the shop go back once instead of closing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(shop).goBackInvocations)

        // Without history, the first press only shows the close hint toast, and the second one
        // finishes the activity.
        shadowOf(shop).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.click_again_to_close), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingNeedsTheSecondPressWithinTwoSeconds() {
        val viewModel = activity.viewModel
        assertFalse(viewModel.canCloseApp())
        // Waiting past two seconds expires the first press, so the next call only arms closing
        // again, and the third call, made right after, allows it.
        Thread.sleep(2_100)
        assertFalse(viewModel.canCloseApp())
        assertTrue(viewModel.canCloseApp())
    }

    @Test
    fun theInitialShopUrlIsHandledOnceInFiveSeconds() {
        val viewModel = activity.viewModel
        // A repeat call within five seconds answers false. After runFor moves looper time past
        // that window, every call answers true, back-to-back calls included.
        viewModel.initialShopUrl = "https://www.globus.ch/de/damen"
        assertTrue(viewModel.handleInitialShopUrl())
        assertFalse(viewModel.handleInitialShopUrl())
        runFor(5_000)
        assertTrue(viewModel.handleInitialShopUrl())
        assertTrue(viewModel.handleInitialShopUrl())
    }
}
