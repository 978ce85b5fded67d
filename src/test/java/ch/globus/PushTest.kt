/*
 * Covers push messages end to end. The Firebase messaging service turns a message into a
 * notification whose tap intent carries link and topic. MainActivity loads that link in the shop
 * WebView, both at launch and on a new intent. The application, registered as the Emarsys event
 * handler, forwards navigate events to the view model. message builds a RemoteMessage straight
 * from string extras in a Bundle. Every test ends through endApp, which also lets the app-link
 * test end one activity and launch a fresh one within the same test.
 */
package ch.globus

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.viewModelScope
import ch.globus.models.WebViewInstruction
import ch.globus.services.CustomerFirebaseMessagingService
import ch.globus.ui.browser.CustomerWebViewImpl
import com.emarsys.Emarsys
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = startedApp()

    @After
    fun finish() = endApp()

    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun aPushMessagePostsANotificationThatOpensTheLink() {
        val service = Robolectric.setupService(CustomerFirebaseMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // A message with a link but no notification fields posts nothing.
        service.onMessageReceived(message("link" to "/de/sale"))
        assertTrue(notifications.allNotifications.isEmpty())

        // With notification fields present, one notification is posted on the general channel,
        // titled and with the body as expandable text.
        service.onMessageReceived(
            message("gcm.n.e" to "1", "gcm.n.title" to "Sale", "gcm.n.body" to "Jetzt 20%", "link" to "/de/sale", "topic" to "angebote")
        )
        val notification = notifications.allNotifications.single()
        assertEquals("Customer General", notification.channelId)
        assertEquals("Sale", notification.extras.getCharSequence("android.title"))
        assertEquals("Jetzt 20%", notification.extras.getCharSequence("android.bigText"))
        // Tapping opens MainActivity with the message's link and topic as extras.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/de/sale" to "angebote", tap.getStringExtra("link") to tap.getStringExtra("topic"))
    }

    @Test
    fun aTappedNotificationOpensItsLinkInTheShop() {
        // A relative link from the tap is loaded on the shop's host.
        val activity = launchMain(Intent(Intent.ACTION_MAIN).putExtra("link", "/de/sale").putExtra("topic", "angebote")).awaitNextPermissionStep()
        compose.waitForIdle()
        val shop = activity.findView<CustomerWebViewImpl>()
        assertEquals("https://www.globus.ch/de/sale", shadowOf(shop).lastLoadedUrl)

        // An absolute link delivered to the running activity replaces the page in the same
        // WebView.
        activity.deliver(Intent(Intent.ACTION_MAIN).putExtra("link", "https://www.globus.ch/de/neu").putExtra("topic", "neu"))
        compose.waitForIdle()
        assertEquals("https://www.globus.ch/de/neu", shadowOf(shop).lastLoadedUrl)
    }

    @Test
    fun aTappedNotificationAfterAnAppLinkLaunchOpensItsOwnLink() {
        // An earlier launch from an app link must not decide what a later notification launch
        // loads.
        launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.globus.ch/de/alt")))
        compose.waitForIdle()
        endApp()

        val activity = launchMain(Intent(Intent.ACTION_MAIN).putExtra("link", "/de/neu").putExtra("topic", "t")).awaitNextPermissionStep()
        compose.waitForIdle()
        assertEquals("https://www.globus.ch/de/neu", shadowOf(activity.findView<CustomerWebViewImpl>()).lastLoadedUrl)
    }

    @Test
    fun anEmarsysNavigateEventOpensTheShopOnce() {
        // The application object is registered for both push and in-app events, so calling
        // handleEvent on it stands in for the SDK.
        assertSame(app, Emarsys.push.notificationEventHandler)
        assertSame(app, Emarsys.inApp.eventHandler)
        val activity = launchMain().awaitNextPermissionStep()
        compose.waitForIdle()
        val navigations = mutableListOf<WebViewInstruction>()
        // Collects every instruction the view model emits, in its own scope so collection ends
        // with the view model.
        activity.viewModel.viewModelScope.launch { activity.viewModel.webViewInstruction.collect { navigations += it } }

        // Two identical navigate events, one with another name and one without a url yield a
        // single navigation: the duplicate, the other name and the missing url emit nothing.
        app.handleEvent(app, "navigate", JSONObject("""{"url":"/de/x"}"""))
        app.handleEvent(app, "navigate", JSONObject("""{"url":"/de/x"}"""))
        app.handleEvent(app, "appEvent", JSONObject("""{"url":"/de/y"}"""))
        app.handleEvent(app, "navigate", JSONObject("{}"))
        compose.waitForIdle()

        assertEquals(listOf(WebViewInstruction.NavigateShop("https://www.globus.ch/de/x")), navigations)
        assertEquals("https://www.globus.ch/de/x", shadowOf(activity.findView<CustomerWebViewImpl>()).lastLoadedUrl)
    }
}
