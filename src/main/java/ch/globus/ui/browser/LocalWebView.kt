/*
 * Hosts the local shop page in a LocalWebViewImpl inside Compose. The factory enables JavaScript
 * and DOM storage, exposes the optional bridge object as window.native, and installs
 * SslValidatingWebViewClient with the caller's certificate check. It then loads url and hands the
 * view to instance. The update block loads url whenever it runs.
 */
package ch.globus.ui.browser

import android.content.Context
import android.net.http.SslCertificate
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ch.globus.CustomerApplication

interface LocalWebView {
    fun nativeShopNavigation(url:String)
    fun scannedCode(code:String)
    fun ping()
    fun isUserLoggedIn(loggedIn: Boolean)

    suspend fun messageFromShop(methodName: String, jsonPayload: String): Boolean
}

@Composable
fun LocalWebView(url: String, modifier: Modifier = Modifier, javascriptInterface: Any? = null,
                 validateCertificate: (SslCertificate) -> Boolean,
                 navigated: (String) -> Unit, instance: (LocalWebViewImpl) -> Unit) {

    val regex = remember { Regex("filename=(?<filename>[a-zA-Z0-9_\\-\\.]+)") }

    // Keyed on the captured inputs, so recompositions with the same values reuse one factory
    // lambda.
    val factory = remember(javascriptInterface, validateCertificate, url, instance) { { context: Context ->
        LocalWebViewImpl(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // += appends the app marker to the stock user agent.
            settings.userAgentString += CustomerApplication.appUserAgentString

            if (javascriptInterface != null) {
                addJavascriptInterface(javascriptInterface, "native")
            }

            // Certificate decisions go through the caller's validateCertificate inside
            // SslValidatingWebViewClient.
            webViewClient = SslValidatingWebViewClient(validateCertificate)

            loadUrl(url)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            instance(this)

        }

    } }

    val update = remember(url) { { webView: LocalWebViewImpl -> webView.loadUrl(url) } }

    AndroidView(factory = factory, modifier = modifier, update = update)
}
