/*
 * Runs the local HTTPS server and checks what it serves, which certificate the web views accept,
 * that the CSRF token survives a restart and that server key/values land in the settings store.
 * Requests trust only the certificate the server wrote into app storage. After each test the view
 * models are cleared, pending settings writes are awaited and the server is stopped.
 */
package ch.globus

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import ch.globus.services.GoServerManager
import ch.globus.ui.browser.BrowserPageViewModel
import ch.globus.ui.browser.BrowserPageViewModelFactory
import ch.globus.ui.browser.SslValidatingWebViewClient
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoServerTest {
    private val app = startedApp()

    @After
    fun stopServer() {
        // ViewModelStore.clear calls onCleared on every view model this test created.
        viewModels.clear()
        awaitSettingsWrites(app)
        GoServerManager.stop()
    }

    /**
     * Parses the certificate the running server wrote under storage as X.509.
     */
    private fun servedCertificate() = File(File(app.filesDir, "storage"), "cert.pem").inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

    private fun get(path: String): Pair<Int, String> {
        // The trust store holds only that certificate, so the handshake succeeds only if the
        // server presents exactly it.
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("local", servedCertificate())
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        val connection = URL("$URL$path").openConnection() as HttpsURLConnection
        connection.sslSocketFactory = ssl.socketFactory
        return try {
            connection.responseCode to connection.inputStream.bufferedReader().readText()
        } catch (e: FileNotFoundException) {
            connection.responseCode to ""
        }
    }

    private val viewModels = ViewModelStore()

    /**
     * A fresh nanoTime key makes every call create a new view model instead of reusing one from
     * the store.
     */
    private fun viewModel() =
        ViewModelProvider(viewModels, BrowserPageViewModelFactory(app))["${System.nanoTime()}", BrowserPageViewModel::class.java]

    @Test
    fun servesTheLocalFrontendOverHttps() {
        // A folder's index.html is served for the folder path; a missing file and key.pem at the
        // storage root both answer 404.
        File(app.filesDir, "storage/embed/shop").apply { mkdirs() }.resolve("index.html").writeText("<h1>lokal</h1>")
        awaitLocalServer()

        assertEquals(200 to "<h1>lokal</h1>", get("/embed/shop"))
        assertEquals(404, get("/embed/missing.js").first)
        assertEquals(404, get("/key.pem").first)
    }

    @Test
    fun onlyTheServedCertificateIsAccepted() {
        val served = servedCertificate()
        val other = otherSelfSignedCertificate()
        assertTrue(GoServerManager.server.validator.verifyCertificate(served))
        assertFalse(GoServerManager.server.validator.verifyCertificate(other))

        // The WebView client asks the view model's validateCertificate, so an SSL error for the
        // served certificate proceeds and one for another certificate is cancelled.
        val client = SslValidatingWebViewClient(viewModel()::validateCertificate)
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        client.onReceivedSslError(null, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate(served), ROOT_URL))
        client.onReceivedSslError(null, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate(other), ROOT_URL))
        assertEquals(listOf("proceed", "cancel"), answers)
    }

    @Test
    fun csrfTokenOutlivesARestart() {
        val first = viewModel()
        val token = fromPage { first.getCsrfToken() }
        assertTrue(token.isNotEmpty())

        // A new view model after the restart must read the same token.
        GoServerManager.stop()
        GoServerManager.start(app)
        val restarted = viewModel()
        assertEquals(token, fromPage { restarted.getCsrfToken() })
    }

    @Test
    fun serverDelegateKeepsKeyValuesInTheSettingsStore() = fromPage {
        // Values go through the repository's string keys; deleted keys and keys never set both
        // read back as null.
        val delegate = ServerDelegate(app.appSettingsRepository)
        delegate.setKV("session", "s1")
        assertEquals("s1", delegate.getKV("session"))
        delegate.deleteKV("session")
        assertNull(delegate.getKV("session"))
        assertNull(delegate.getKV("never-set"))
    }
}
