/*
 * Exercises how the shop WebView's clients hand links, downloads, new windows and file inputs over
 * to Android. Downloads go to DownloadManager or to a file served through the FileProvider,
 * external schemes and some hosts start other apps, other sites open in a dialog, and image inputs
 * open a chooser with a camera option. start registers the FileProvider, launches MainActivity,
 * finds the shop WebView and drains the activities already started, so each test sees only its
 * own. follow and download call the WebView's client and download listener the way WebView would,
 * then let Compose settle.
 */
package ch.globus

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import ch.globus.services.DownloadReceiver
import ch.globus.ui.browser.CustomerWebViewImpl
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopLinksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = startedApp()
    private lateinit var activity: MainActivity
    private lateinit var shop: CustomerWebViewImpl

    @Before
    fun start() {
        // What Android does for the manifest's FileProvider at process start.
        val provider = app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), PackageManager.GET_META_DATA)
        // The meta data requested above carries the paths resource FileProvider reads its roots
        // from; the content URIs asserted below are built on those roots.
        Robolectric.buildContentProvider(FileProvider::class.java).create(provider)
        activity = launchMain().awaitNextPermissionStep()
        compose.waitForIdle()
        shop = activity.findView()
        // Drains whatever launch started, so later calls return only what a test started.
        startedActivities()
    }

    @After
    fun finish() = endApp()

    /**
     * A main-frame GET with a user gesture, as a tapped link produces.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A link the shop page follows, as WebView asks its client. */
    private fun follow(url: String): Boolean =
        shadowOf(shop).webViewClient.shouldOverrideUrlLoading(shop, request(url)).also { compose.waitForIdle() }

    private fun download(url: String, contentDisposition: String, mimeType: String) {
        // Empty user agent and zero length; only url, disposition and MIME type vary between
        // calls.
        shadowOf(shop).downloadListener.onDownloadStart(url, "", contentDisposition, mimeType, 0)
        compose.waitForIdle()
    }

    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /** The activities started since the last call, oldest first. */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    @Test
    fun pdfsAreDownloadedWithTheProfileCookie() {
        android.webkit.CookieManager.getInstance().setCookie("https://www.shop.example", "profile=abc")
        // Three routes to a PDF: an attachment with a filename, a followed link ending in .pdf,
        // and an inline download named from its URL's last segment plus .pdf.
        download("https://www.globus.ch/api/doc?id=1", "attachment; filename=rechnung_1.pdf", "application/pdf")
        // True means the link is taken over rather than loaded by the WebView.
        assertTrue(follow("https://www.globus.ch/docs/katalog"+".pdf"))
        download("https://www.globus.ch/api/lieferschein", "inline", "application/pdf")

        assertEquals(3, downloads.requestCount)
        // Looks up ids 0 to 10 and keeps those that have a request.
        val requests = (0L..10L).mapNotNull { downloads.getRequest(it) }.map { shadowOf(it) }
        val names = requests.map { it.destination.lastPathSegment }
        assertEquals(listOf("rechnung_1.pdf", "katalog.pdf", "lieferschein.pdf"), names)
        val first = requests.first()
        // The parent of the destination file is the public Downloads directory.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, first.destination.pathSegments.dropLast(1).last())
        assertEquals("application/pdf", first.mimeType)
        // The profile cookie is sent as a request header.
        assertTrue(first.requestHeaders.any { it.first == "cookie" && it.second == "profile=abc" })
    }

    /** The download service's answer for finished downloads (the host's part). */
    private class Downloads(context: Context, private val file: File) : DownloadManager(context) {
        /**
         * Id 7 is finished and 8 still running; any other id yields no row.
         */
        private val statuses = mapOf(7L to STATUS_SUCCESSFUL, 8L to STATUS_RUNNING)

        override fun query(query: DownloadManager.Query): Cursor {
            // Query keeps its filter ids in a private field; reflection reads them so the cursor
            // answers only the ids asked for.
            val ids = Query::class.java.getDeclaredField("mIds").apply { isAccessible = true }.get(query) as LongArray
            return MatrixCursor(arrayOf(COLUMN_ID, COLUMN_STATUS, COLUMN_MEDIA_TYPE, COLUMN_LOCAL_URI)).apply {
                // Every row points at the same file, reported as a file URI.
                ids.filter { it in statuses }.forEach { addRow(arrayOf<Any>(it, statuses.getValue(it), "application/pdf", Uri.fromFile(file).toString())) }
            }
        }
    }

    @Test
    fun aFinishedDownloadOpensThroughTheFileProvider() {
        // The space in the name checks that the content URI percent-encodes it, to %20.
        val file = File(Environment.getExternalStorageDirectory(), "Download/rechnung 1.pdf")
        // The fake service is set on the application's base context, where the receiver's system
        // service lookup finds it.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.DOWNLOAD_SERVICE, Downloads(app, file))
        val receiver = DownloadReceiver()

        // A successful download opens with ACTION_VIEW and its MIME type through a content URI
        // under the provider's downloads root.
        receiver.onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))
        val opened = startedActivities().single()
        assertEquals(Intent.ACTION_VIEW to "application/pdf", opened.action to opened.type)
        assertEquals("content://ch.globus.fileprovider/downloads/rechnung%201.pdf", opened.data.toString())

        // A running download, an unknown id and a broadcast with another action all start nothing.
        receiver.onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 8L))
        receiver.onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        receiver.onReceive(app, Intent(Intent.ACTION_VIEW).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))
        assertTrue(startedActivities().isEmpty())
    }

    @Test
    fun aCalendarEntryIsSavedAndOpened() {
        val ics = "BEGIN:VCALENDAR\nEND:VCALENDAR\n"
        val saved = File(app.cacheDir, "internal_downloads/globus_event.ics")
        // A calendar download from a plain web URL writes no file.
        download("https://www.globus.ch/event.ics", "", "text/calendar")
        assertFalse(saved.exists())

        // A base64 data URL is decoded into a fixed file name under the cache's internal_downloads
        // folder and opened through the provider.
        download("data:text/calendar;base64," + Base64.encodeToString(ics.toByteArray(), Base64.NO_WRAP), "", "text/calendar")
        assertEquals(ics, saved.readText())
        val opened = startedActivities().single()
        assertEquals("content://ch.globus.fileprovider/internal_downloads/globus_event.ics", opened.data.toString())
        assertEquals(Intent.ACTION_VIEW to "text/calendar", opened.action to opened.type)
    }

    @Test
    fun externalLinksGoToTheirApps() {
        // Each of these links, a payment app's intent URI, a store link, a maps host and two
        // sharing hosts, is taken over and started as ACTION_VIEW on its URL; the comparison below
        // cuts each URL at its first question mark or hash.
        assertTrue(follow("intent://payment#Intent;action=ch.twint.action.TWINT_PAYMENT;scheme=twint;end"))
        assertTrue(follow("market://details?id=ch.globus"))
        assertTrue(follow("https://maps.google.com/maps?q=Zurich"))
        assertTrue(follow("https://pinterest.com/pin/create/button/?url=https://www.globus.ch/p/1"))
        assertTrue(follow("https://www.facebook.com/sharer.php?u=https://www.globus.ch/p/1"))
        assertEquals(
            listOf("intent://payment", "market://details", "https://maps.google.com/maps", "https://pinterest.com/pin/create/button/", "https://www.facebook.com/sharer.php"),
            startedActivities().map { assertEquals(Intent.ACTION_VIEW, it.action); it.data.toString().substringBefore('?').substringBefore('#') }
        )

        // A mailto with only a body becomes an email intent whose text is the decoded body: the
        // encoded spaces and colon come back as plain characters.
        assertTrue(follow("mailto:?body=Schau%20mal%3A%20Jacke"))
        val mail = startedActivities().single()
        assertEquals("message/rfc822" to "Schau mal: Jacke", mail.type to mail.getStringExtra(Intent.EXTRA_TEXT))

        // While no app resolves a plain-text ACTION_SEND in the messaging app's package, the link
        // shows a toast instead of starting anything.
        assertTrue(follow("whatsapp://send?text=Jacke"))
        assertEquals(app.getString(R.string.whatsApp_is_not_installed), ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "Share" } }
        )
        // Once that app resolves, the link starts a share aimed at its package with the text from
        // the link.
        assertTrue(follow("whatsapp://send?text=Jacke"))
        val whatsApp = startedActivities().single()
        assertEquals("com.whatsapp" to "Jacke", whatsApp.`package` to whatsApp.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun dialogWebView() =
        ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<WebView>().single()

    @Test
    fun otherSitesOpenInTheExternalContentDialog() {
        // A site outside the shop opens in a dialog titled with its host, loading the URL
        // unchanged, pipe characters included.
        assertTrue(follow("https://blog.example/post?tags=a|b"))
        compose.onNodeWithText("blog.example").assertExists()
        assertEquals("https://blog.example/post?tags=a|b", shadowOf(dialogWebView()).lastLoadedUrl)
        // The dialog's done button closes it.
        compose.onNodeWithText("Fertig").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("blog.example").assertDoesNotExist()

        // A new window asked for by the page goes the same way.
        val transport = shop.WebViewTransport()
        // As WebView does for a page opening a window, the message carries a transport the client
        // fills with the new window's WebView.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // True accepts the new window; its first navigation is then shown in the external content
        // dialog.
        assertTrue(shadowOf(shop).webChromeClient.onCreateWindow(shop, false, true, message))
        assertTrue(shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, "https://pay.datatrans.com/upp/twint?action=waiting"))
        compose.waitForIdle()
        compose.onNodeWithText("pay.datatrans.com").assertExists()
        val external = dialogWebView()
        // When that waiting page finishes, the dialog sets a flag on the page's window through
        // JavaScript.
        shadowOf(external).webViewClient.onPageFinished(external, "https://pay.datatrans.com/upp/twint?action=waiting")
        assertEquals("window.twintHookActivated = true", shadowOf(external).lastEvaluatedJavascript)

        // A link back to the shop closes the dialog and loads in the shop WebView instead.
        shadowOf(external).webViewClient.shouldOverrideUrlLoading(external, request("https://www.globus.ch/de/danke"))
        compose.waitForIdle()
        compose.onNodeWithText("pay.datatrans.com").assertDoesNotExist()
        assertEquals("https://www.globus.ch/de/danke", shadowOf(shop).lastLoadedUrl)
    }

    /**
     * Chooser parameters in which only the accept types vary; createIntent gives a plain
     * ACTION_GET_CONTENT.
     */
    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun imageInputsOpenTheChooserWithTheCamera() {
        // With the camera granted, the chooser can offer a capture option.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val answers = mutableListOf<List<Uri>?>()
        // Each answer the page would get is recorded; null stands for a cancelled choice.
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val chrome = shadowOf(shop).webChromeClient

        // False for a PDF-only input: this client does not take the chooser, so no answer is
        // recorded for it.
        assertFalse(chrome.onShowFileChooser(shop, callback, Params(arrayOf("application/pdf"))))

        assertTrue(chrome.onShowFileChooser(shop, callback, Params(arrayOf("image/*"))))
        compose.waitForIdle()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The chooser's single extra initial intent is the camera capture, which writes to a
        // provider URI under the pictures root.
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(photo.toString().startsWith("content://ch.globus.fileprovider/pictures/camera_capture"))
        val picked = Uri.parse("content://media/external/images/1")
        // The picked image reaches the callback as a one-element list.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitForIdle()

        assertTrue(chrome.onShowFileChooser(shop, callback, Params(arrayOf("image/png"))))
        compose.waitForIdle()
        // Cancelling the second chooser answers with null, giving the two entries asserted below.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()

        assertEquals(listOf(listOf(picked), null), answers)
    }
}
